package oracle.cluster.jwc.tomcat.jmx;

import java.io.IOException;

import oracle.cluster.jwc.tomcat.jmx.impl.JMXServerImpl;
import oracle.cluster.jwc.tomcat.jmx.impl.JMXTLSServerImpl;
import oracle.cluster.jwccred.tls.TLSConfiguration;

/**
 * Factory for creating JMXServer.
 */
public class JMXServerFactory {

    /**
     * Get a JMX Server, TLS or not depending on the configuration.
     *
     * @return a new JMX Server, TLS enabled or not based on configuration.
     *
     * @throws InstantiationException if we fail to instantiate the proxyClass
     * @throws IllegalAccessException if we don't have permission to instantiate this
     * class
     * @throws ClassNotFoundException if the classloader can't find the specified class.
     * @throws IOException when a IO error occurs.
     */
    public static JMXServer getJMXServer() throws InstantiationException, IllegalAccessException,
        ClassNotFoundException, IOException {
        return TLSConfiguration.getInstance().isTlsEnabled() ? new JMXTLSServerImpl() : new JMXServerImpl();
    }
}
