package oracle.cluster.jwccred.tls;

import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;
import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;

/**
 * RMI server socket factory making TLS server sockets with the given key and trust
 * managers, cipher suites, protocols and client authentication.
 */
public class TLSRMIServerSocketFactory implements RMIServerSocketFactory {

    private static final String PROTOCOL = "TLS";

    private final Class<? extends KeyManager> m_keyManagerClass;
    private final Class<? extends TrustManager> m_trustManagerClass;
    private final String[] m_cipherSuites;
    private final String[] m_protocols;
    private final boolean m_clientAuth;

    /**
     * Constructor.
     * @param keyManagerClass Key manager class, made with its public constructor without arguments.
     * @param trustManagerClass Trust manager class, made with its public constructor without arguments.
     * @param cipherSuites Enabled cipher suites.
     * @param protocols Enabled protocols.
     * @param clientAuth true if the clients must authenticate with a certificate.
     */
    public TLSRMIServerSocketFactory(final Class<? extends KeyManager> keyManagerClass,
                                     final Class<? extends TrustManager> trustManagerClass,
                                     final String[] cipherSuites, final String[] protocols,
                                     final boolean clientAuth) {
        m_keyManagerClass = keyManagerClass;
        m_trustManagerClass = trustManagerClass;
        m_cipherSuites = cipherSuites;
        m_protocols = protocols;
        m_clientAuth = clientAuth;
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        try {
            SSLContext context = SSLContext.getInstance(PROTOCOL);
            context.init(new KeyManager[] { m_keyManagerClass.getConstructor().newInstance() },
                         new TrustManager[] { m_trustManagerClass.getConstructor().newInstance() }, null);
            SSLServerSocket serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port);
            serverSocket.setEnabledCipherSuites(m_cipherSuites);
            serverSocket.setEnabledProtocols(m_protocols);
            serverSocket.setNeedClientAuth(m_clientAuth);
            return serverSocket;
        } catch (GeneralSecurityException | ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
