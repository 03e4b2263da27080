package oracle.cluster.jwc.tomcat.jmx;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.MBeanServerForwarder;
import javax.management.remote.rmi.RMIConnectorServer;

import oracle.cluster.jwc.tomcat.security.jmx.JMXLoginAuthenticator;
import oracle.cluster.jwc.tomcat.security.login.LoginModuleConfig;
import oracle.cluster.jwc.tomcat.utl.JWCProperties;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Base implementation of the JMX Server.
 * SSL implementations should extends from this class.
 */
public class BaseJMXServer implements JMXServer {

    // constants
    private static final Log log = LogFactory.getLog(BaseJMXServer.class);
    private static final String LOCALHOST = "localhost";
    private static final String HOSTNAME_PROP = "java.rmi.server.hostname";
    private static final String RANDOMIDS_PROP = "java.rmi.server.randomIDs";
    protected static final String JWC_RMI_PROP = "oracle.rmi.url";
    protected static final String RMI_SERVICE = "jmxrmi";

    // instances
    protected Registry m_registry = null;
    protected MBeanServerForwarder m_proxy = null;
    protected MBeanServer m_mbeanServer = null;
    protected JMXConnectorServer m_connectorServer = null;
    /**
     * Shared with subclasses. An SSL subclass puts its socket factories here under the
     * RMIConnectorServer attribute keys before start() reads them.
     */
    protected Map<String, Object> m_env = new HashMap<String, Object>();
    protected JMXServiceURL m_url = null;

    // variables
    protected int m_port = -1;
    protected String m_hostname = "";


    /**
     * Reads oracle.jmx.port, which is required. An empty or non-numeric value aborts construction
     * with IllegalArgumentException before any RMI or JMX state is set up.
     */
    protected BaseJMXServer() throws InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
        log.info("Configuring JMX Server");

        String port = System.getProperty(JMXServer.PORT);

        if ((port == null) || (port.isEmpty())) {
            throw new IllegalArgumentException(JMXServer.PORT + " is missing");
        }

        // Only plain digits pass, so "-1", "+80" or " 80" are refused. A digit string too large
        // for an int still passes here, and parseInt then throws NumberFormatException.
        if (!port.matches("\\d+")) {
            throw new IllegalArgumentException(JMXServer.PORT + " must be a number.");
        }

        m_port = Integer.parseInt(port);
        String proxy = System.getProperty(JMXServer.PROXY);

        // The forwarder is optional. An unset or empty oracle.jmx.proxy leaves m_proxy null, and
        // the connector then talks to the MBean server directly.
        if ((proxy != null) && (!proxy.isEmpty())) {
            m_proxy = getMBeanServerForwarder(proxy);
        }

        // Use the platform MBean server.
        m_mbeanServer = ManagementFactory.getPlatformMBeanServer();

        // The authenticator is always set in the environment map.
        JMXLoginAuthenticator authenticator = new JMXLoginAuthenticator(new LoginModuleConfig());
        // This key is the standard jmx.remote.authenticator attribute, so the connector server
        // consults this authenticator on every new client connection.
        m_env.put(JMXServer.AUTHENTICATOR, authenticator);

        // Host used in the JMX URL, defaults to localhost.
        m_hostname = System.getProperty(HOSTNAME_PROP, LOCALHOST);

        // Build the JMX service URL from the configured template, the host and the port.
        JWCProperties properties = JWCProperties.getInstance();
        // The URL text comes from the oracle.rmi.url template filled with host and port. If the
        // result is not a valid service URL, JMXServiceURL throws MalformedURLException, an
        // IOException.
        m_url = new JMXServiceURL(properties.getPropertyWithArgs(JWC_RMI_PROP, m_hostname, m_port));
        log.info("URL to use :" + m_url.toString());

        // Use random object IDs for exported RMI objects.
        System.setProperty(RANDOMIDS_PROP, "true");
    }


    /**
     * Returns a MBeanServerForwarder instance which allows to capture
     * operations invoked on the MBean server.
     *
     * The given class must provide a default public constructor
     * (with no parameters) and must implement InvocationHandler; it
     * handles the calls made on the returned MBeanServerForwarder proxy.
     *
     * @param proxyClass The name of the invocation handler class used to make the
     * proxy instance.
     *
     * @return the new MBeanServerForwarder instance.
     *
     * @throws InstantiationException if we fail to instantiate the proxyClass
     * @throws IllegalAccessException if we don't have permission to instantiate this
     * class
     * @throws ClassNotFoundException if the classloader can't find the specified
     * class.
     */
    protected MBeanServerForwarder getMBeanServerForwarder(String proxyClass)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // The class must have a public no-arg constructor. A class that is not an
        // InvocationHandler fails here with an undeclared ClassCastException.
        InvocationHandler handler = (InvocationHandler) Class.forName(proxyClass).newInstance();
        Class[] intfs = { MBeanServerForwarder.class };
        // Every call on the forwarder goes to the handler, including the setMBeanServer call made
        // when the forwarder is installed.
        return (MBeanServerForwarder) Proxy.
                newProxyInstance(MBeanServerForwarder.class.getClassLoader(), intfs, handler);
    }


   /**
     * Start a registry service.
     * @param port the port on which the registry server will listen.
     * @param ssf The server socket factory that will be used by the
     *            registry in order to create the server socket that will
     *            listen to RMI connection requests - or null for the
     *            default. See {@link RMIServerSocketFactory}.
     * @param csf The client interface socket factory, or null for the default.
     **
     * @throws RemoteException if the registry could not be started.
     */
    private synchronized void startRegistry(int port,
            RMIServerSocketFactory ssf, RMIClientSocketFactory csf)
                throws RemoteException 
    {
        try {
            log.debug("Attempting to create a new RMI registry instance...");
            // createRegistry takes the client factory before the server factory, the reverse of
            // this method's parameters. A port already in use fails here with a RemoteException.
            m_registry = LocateRegistry.createRegistry(port, csf, ssf);
        } catch (RemoteException x) {
            log.error("Failed to create a new RMI registry.", x);
            throw x;
        }

        log.info("Services in the RMI registry : " + Arrays.asList(m_registry.list()));
        log.info("RMI port ["+port+"] was registered.");
    }


    @Override
    public void start() throws IOException {

        log.info("Attempting to start the JMX connector server");

        // Extract registry and connector server socket factories from the m_env
        // map. If we have an SSL impl, then we will find them there.
        // Otherwise we will find null instead.
        RMIServerSocketFactory ssf = (RMIServerSocketFactory)
                m_env.get(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE);
        // Null factories mean both the registry and the connector use default plain sockets.
        RMIClientSocketFactory csf = (RMIClientSocketFactory)
                m_env.get(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE);


        // The same socket factories are used by the registry and,
        // through the m_env map, by the connector server below.
        startRegistry(m_port, ssf, csf);

        // Now create the JMXConnectorServer
        //
        m_connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(m_url, m_env, m_mbeanServer);

        // Installed before the connector starts, so the first client request already passes
        // through the forwarder.
        if (m_proxy != null) {
            m_connectorServer.setMBeanServerForwarder(m_proxy);
        }

        try {
           m_connectorServer.start();
           log.info("Services in the RMI Registry : " +  Arrays.asList(m_registry.list()));
        } catch (IOException e) {
            log.error("The JMX connector server was not started.", e);
            // Releases the registry so its port is freed when the connector fails to start, then
            // rethrows the original error.
            stop();
            throw e;
        }

        log.info("The JMX connector server was started.");
    }


    @Override
    public void stop() throws IOException {

        log.info("Attempting to stop the JMX connector server");

        // Fields are nulled after release so a second stop(), for example from finalize(), does
        // nothing.
        if (m_connectorServer != null) {
            m_connectorServer.stop();
            m_connectorServer = null;
        }

        // Reap resources from the RMI registry
        if (m_registry != null) {
            try {
                // Failing to unbind is only logged, so the registry is still unexported below.
                m_registry.unbind(RMI_SERVICE);
            } catch (NotBoundException | RemoteException nbex ) {
                log.debug("The 'jmxrmi service is not registered in the RMI registry. Nothing to do: " + nbex.getMessage());
            }

            // Forcibly unexport the registry.
            try {
                // force=true unexports even while calls are in progress, which closes the
                // registry's listening port.
                UnicastRemoteObject.unexportObject(m_registry, true);
            } catch (NoSuchObjectException nso) {
                log.debug("The RMI registry was unexported. Nothing to do: " + nso.getMessage());
            }

            m_registry = null;
        }

        log.info("The JMX connector server was stopped.");
    }


    @Override
    public MBeanServer getMBeanServer() {
        return m_mbeanServer;
    }


    /**
     * Runs only if and when the object is collected. Relies on stop() doing nothing once it has
     * already run.
     */
    @Override
    protected void finalize() {
        try {
            // stop the JMX before the instance is removed.
            stop();
        } catch (IOException ioexc) {
            // log and suppress any error because it's inherent to the
            // finalize() to do so.
            log.warn("The JMX connector server had problems to stop.", ioexc);
        }
    }
}
