package oracle.cluster.jwc.tomcat.jmx;

import java.io.IOException;

import javax.management.MBeanServer;

/**
 * A Wrapper to manage the JMX Server
 */
public interface JMXServer {

    /**
     * manage the port to be used
     */
    public static final String PORT = "oracle.jmx.port";

    /**
     * manage the proxy to be used
     */
    public static final String PROXY = "oracle.jmx.proxy";
    
    /**
     * manage the authenticator to be used
     */
    public static final String AUTHENTICATOR = "jmx.remote.authenticator";

    /**
     * Start the JMX Server
     *
     * @throws IOException
     */
    public void start() throws IOException;


    /**
     * Stop the JMX Server
     *
     * @throws IOException
     */
    public void stop() throws IOException;


    /**
     * Get the MBean server used by JMX.
     *
     * @return the MBeanServer
     */
    public MBeanServer getMBeanServer();
}
