package oracle.cluster.jwc.tomcat.lifecycle;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Set;
import java.util.TreeSet;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.RuntimeOperationsException;
import javax.management.modelmbean.InvalidTargetObjectTypeException;
import javax.security.auth.login.Configuration;

import oracle.cluster.jwc.tomcat.mbeans.JMXServerMBean;
import oracle.cluster.jwc.tomcat.mbeans.MBeanHelper;
import oracle.cluster.jwc.tomcat.mbeans.Shutdown;
import oracle.cluster.jwc.tomcat.mbeans.impl.JMXServerMBeanImpl;
import oracle.cluster.jwc.tomcat.mbeans.impl.ShutdownImpl;
import oracle.cluster.jwc.tomcat.security.login.LoginModuleConfig;
import oracle.cluster.jwc.tomcat.utl.Version;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Server;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Implementation of LifecycleListener that checks the startup arguments,
 * sets the login configuration and registers or unregisters the Oracle MBeans
 * depending on the lifecycle event.
 */
public class OracleServerLifecycleListener implements LifecycleListener {

    private static final Log log = LogFactory.getLog(OracleServerLifecycleListener.class);

    // Variables
    private boolean m_startJMXServerSet = false;
    /**
     * Meaningful only once m_startJMXServerSet is true; until then the getter reports true.
     */
    private boolean m_startJMXServer;


   /**
    * Implementation of the Lyfecycle interface's method. It does the following
    * based on the event type:
    * <ul>
    * <li>'before_init': checks the required arguments (the default JMX agent
    *     port must not be set, oracle.http.port must be set to a number).</li>
    * <li>'before_start': sets the login configuration and registers the
    *     Shutdown and JMX server MBeans in the platform's MBean server.</li>
    * <li>'after_stop': unregisters the Oracle MBeans.</li>
    * </ul>
    *
    * @param event the Lifecylee event thrown.
    */
    @Override
    public void lifecycleEvent(LifecycleEvent event) {
       log.debug("Processing event: " + event.getType());

       try {
          // Only before_init, before_start and after_stop are handled; every other event type is
          // ignored.
          if (Lifecycle.BEFORE_INIT_EVENT.equals(event.getType())) {
              checkArguments();
          } else if (Lifecycle.BEFORE_START_EVENT.equals(event.getType())) {
              setLoginContext();
              registerMBeans((Server) event.getLifecycle());
          } else if (Lifecycle.AFTER_STOP_EVENT.equals(event.getType())) {
              unregisterMBeans();
          }
       } catch (Throwable ex) {
          // All errors are fatal
          log.fatal("Unexpected error: ", ex);
          // Any failure, including checked exceptions, is rethrown unchecked so the lifecycle
          // transition aborts.
          throw new IllegalStateException(ex);
       }
    }


    /**
     * Manage if the JMXServer should be launched.
     * By default, it is true (start).
     *
     * @param startJMXServer true=start the JMXServer, false = don't start the
     * JMXServer.
     */
    public void setStartJMXServer(boolean startJMXServer) {
        m_startJMXServerSet = true;
        this.m_startJMXServer = startJMXServer;
    }


    /**
     * @return if the JMXServer should be launched.
     * By default, it is true (start).
     */
    public boolean getStartJMXServer() {
        return m_startJMXServerSet ? m_startJMXServer : true;
    }


    /**
     * Checks if required arguments are set.
     *
     * @throws IllegalArgumentException when required arguments are
     * not set.
     */
    private void checkArguments() {
        // A non-empty JDK JMX agent port aborts startup. An empty value counts as not set.
        if (!System.getProperty("com.sun.management.jmxremote.port", "").isEmpty()) {
            throw new IllegalArgumentException("com.sun.management.jmxremote.port cannot be provided, remove this argument");
        }

        String httpPort = System.getProperty("oracle.http.port", "");
       if (httpPort.isEmpty())  {
           throw new IllegalArgumentException("oracle.http.port is missing");
       }

       // Digits only, with no range check, so "0" or "99999" pass here and reach the HTTP
       // connector as given.
       if (!httpPort.matches("\\d+")) {
           throw new IllegalArgumentException("oracle.http.port must be a number");
       }
    }


    /**
     * Changes the Login Configuration to the RMI custom one.
     *
     * @throws IOException
     */
    private void setLoginContext() throws IOException {
        // Replaces the JVM-wide JAAS configuration for every LoginContext created afterwards, not
        // only for this server.
        Configuration.setConfiguration(new LoginModuleConfig().getConfiguration());
    }


    /**
     * Registers the Shutdown and JMX server management MBeans in the platform's MBean server.
     *
     * @param server the tomcat server.
     *
     * @throws InstanceAlreadyExistsException 
     * @throws NotCompliantMBeanException
     * @throws MalformedObjectNameException
     * @throws RuntimeOperationsException
     * @throws InstanceNotFoundException 
     * @throws MBeanException
     * @throws InvalidTargetObjectTypeException
     * @throws IOException 
     */
    private void registerMBeans(Server server) throws InstanceAlreadyExistsException, 
        NotCompliantMBeanException, MalformedObjectNameException,
        RuntimeOperationsException, InstanceNotFoundException,
        MBeanException, InvalidTargetObjectTypeException, IOException {
        Version version = new Version();
        MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();

        // Shutdown is registered first. Registering either name twice in one JVM fails with
        // InstanceAlreadyExistsException.
        MBeanHelper.registerMBean(MBeanHelper.DOMAIN, Shutdown.class.getSimpleName()
                      , version.toString(), new ShutdownImpl(server), mbeanServer);

        // Manage JMX server's MBean
        JMXServerMBeanImpl jmxServerMBean = new JMXServerMBeanImpl(getStartJMXServer());
        MBeanHelper.registerMBean(MBeanHelper.DOMAIN, JMXServerMBean.class.getSimpleName()
                      , version.toString(), jmxServerMBean, mbeanServer);
    }


    /**
     * Unregisters all MBeans of the "oracle" domain.
     * 
     * @throws MBeanRegistrationException
     * @throws InstanceNotFoundException
     */
    private void unregisterMBeans() throws MBeanRegistrationException, InstanceNotFoundException {
        log.info("Attempting to unregister Oracle MBeans.");
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        // Copied into a TreeSet so the names are unregistered in sorted order.
        Set<ObjectName> names = new TreeSet<ObjectName>(mBeanServer.queryNames(null, null));

        for (ObjectName name : names) {
            // Matches on the domain alone, so every MBean in that domain is removed, whoever
            // registered it. A name removed concurrently makes unregisterMBean throw and ends the
            // loop.
            if (MBeanHelper.DOMAIN.equals(name.getDomain())) {
                mBeanServer.unregisterMBean(name);
            }
        }
        log.info("Oracle MBeans were unregistered.");
    }
}
