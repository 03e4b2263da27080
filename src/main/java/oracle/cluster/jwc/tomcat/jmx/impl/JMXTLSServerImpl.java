package oracle.cluster.jwc.tomcat.jmx.impl;

import java.io.IOException;
import java.rmi.server.RMIClientSocketFactory;

import javax.management.remote.rmi.RMIConnectorServer;

import oracle.cluster.jwc.tomcat.jmx.BaseJMXServer;
import oracle.cluster.jwccred.tls.JKSStoreFileKeyManager;
import oracle.cluster.jwccred.tls.JKSStoreFileTrustManager;
import oracle.cluster.jwccred.tls.TLSConfiguration;
import oracle.cluster.jwccred.tls.TLSRMIServerSocketFactory;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Implementation of a TLS JMX Server
 */
public class JMXTLSServerImpl extends BaseJMXServer {

    private static final Log log = LogFactory.getLog(JMXTLSServerImpl.class);


    /**
     * Instantiate a TLS JMX Server.
     *
     * @throws InstantiationException if we fail to instantiate the proxyClass
     * @throws IllegalAccessException if we don't have permission to instantiate this
     * class
     * @throws ClassNotFoundException if the classloader can't find the specified class.
     * @throws IOException when a IO error occurs.
     */
    public JMXTLSServerImpl() throws InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
        TLSConfiguration tlsConfig = TLSConfiguration.getInstance();

        // Create the environment Map:
        //
        // The RMI registry uses SSL, and the server & client socket factories
        // are set in the environment used by the registry and the connector server.
        //
        System.setProperty("com.sun.management.jmxremote.registry.ssl", "true");
        TLSRMIServerSocketFactory ssf = new TLSRMIServerSocketFactory
                (JKSStoreFileKeyManager.class, JKSStoreFileTrustManager.class,
                 tlsConfig.getSslEnabledCipherSuites().split(","),
                 tlsConfig.getSslEnabledProtocols().split(","), tlsConfig.isClientAuth());

        RMIClientSocketFactory csf = tlsConfig.getRMIClientSocketFactoryType().getClientSocketFactory();

        m_env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, ssf);
        m_env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, csf);
        m_env.put("com.sun.jndi.rmi.factory.socket", csf);
        log.info("JMX server is ready to start.");
    }
}
