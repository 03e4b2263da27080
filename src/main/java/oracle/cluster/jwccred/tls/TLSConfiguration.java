package oracle.cluster.jwccred.tls;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

/**
 * TLS configuration of the JWC servers, HTTP and JMX.
 * Whether TLS is enabled for each server is given by the JVM system properties
 * {@value #JMX_TLS_PROP} and {@value #HTTP_TLS_PROP}; the JKS store, its password,
 * the cipher suites, the protocols, the client authentication and the RMI client
 * socket factory are read from the JWC properties by {@link #init(Properties)}.
 */
public class TLSConfiguration {

    /**
     * JVM system property that enables TLS for the JMX server when "true".
     */
    public static final String JMX_TLS_PROP = "oracle.jmx.tls";

    /**
     * JVM system property that enables TLS for the HTTP connector when "true".
     */
    public static final String HTTP_TLS_PROP = "oracle.http.tls";

    // JWC properties of the TLS configuration
    private static final String KEYSTORE_PROP       = "oracle.jwc.tls.keystore";
    private static final String STORE_PASSWORD_PROP = "oracle.jwc.tls.keystore.password";
    private static final String CIPHER_SUITES_PROP  = "oracle.jwc.tls.cipherSuites";
    private static final String PROTOCOLS_PROP      = "oracle.jwc.tls.protocols";
    private static final String CLIENT_AUTH_PROP    = "oracle.jwc.tls.clientAuth";
    private static final String RMI_CSF_PROP        = "oracle.jwc.tls.rmi.clientSocketFactory";

    private static final String CATALINA_BASE = "catalina.base";
    private static final String STORE_TYPE    = "JKS";

    private static TLSConfiguration s_tlsConfiguration = null;

    private String m_keyStorePath;
    private char[] m_storePassword;
    private String m_sslEnabledCipherSuites;
    private String m_sslEnabledProtocols;
    private boolean m_clientAuth;
    private RMIClientSocketFactoryType m_rmiClientSocketFactoryType;

    private TLSConfiguration() {
    }

    /**
     * Get the TLS configuration of this JVM.
     * @return the TLS configuration.
     */
    public synchronized static TLSConfiguration getInstance() {
        if (s_tlsConfiguration == null) {
            s_tlsConfiguration = new TLSConfiguration();
        }
        return s_tlsConfiguration;
    }

    /**
     * @return true if TLS is enabled for the JMX server.
     */
    public boolean isTlsEnabled() {
        return Boolean.getBoolean(JMX_TLS_PROP);
    }

    /**
     * @return true if TLS is enabled for the HTTP connector.
     */
    public boolean isHTTPTLSEnabled() {
        return Boolean.getBoolean(HTTP_TLS_PROP);
    }

    /**
     * Reads the TLS configuration from the JWC properties. A relative store path
     * is resolved against catalina.base.
     * @param properties the JWC properties.
     */
    public void init(final Properties properties) {
        m_keyStorePath = Paths.get(System.getProperty(CATALINA_BASE))
                              .resolve(properties.getProperty(KEYSTORE_PROP)).toString();
        m_storePassword = properties.getProperty(STORE_PASSWORD_PROP).toCharArray();
        m_sslEnabledCipherSuites = properties.getProperty(CIPHER_SUITES_PROP);
        m_sslEnabledProtocols = properties.getProperty(PROTOCOLS_PROP);
        m_clientAuth = Boolean.parseBoolean(properties.getProperty(CLIENT_AUTH_PROP));
        m_rmiClientSocketFactoryType = RMIClientSocketFactoryType.valueOf(properties.getProperty(RMI_CSF_PROP));
    }

    /**
     * Sets the JVM's key store and trust store to the configured store, so that the
     * TLS connections the server opens itself trust it and, with client authentication,
     * present its certificate.
     */
    public void setServerTLSProperties() {
        String password = new String(m_storePassword);
        System.setProperty("javax.net.ssl.keyStore", m_keyStorePath);
        System.setProperty("javax.net.ssl.keyStorePassword", password);
        System.setProperty("javax.net.ssl.keyStoreType", STORE_TYPE);
        System.setProperty("javax.net.ssl.trustStore", m_keyStorePath);
        System.setProperty("javax.net.ssl.trustStorePassword", password);
        System.setProperty("javax.net.ssl.trustStoreType", STORE_TYPE);
    }

    /**
     * Loads the configured store.
     * @return the loaded store.
     * @throws GeneralSecurityException if the store cannot be read.
     * @throws IOException if the store file cannot be read.
     */
    KeyStore loadKeyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(STORE_TYPE);
        try (InputStream inputStream = Files.newInputStream(Paths.get(m_keyStorePath))) {
            keyStore.load(inputStream, m_storePassword);
        }
        return keyStore;
    }

    /**
     * @return the enabled cipher suites, a comma separated list.
     */
    public String getSslEnabledCipherSuites() {
        return m_sslEnabledCipherSuites;
    }

    /**
     * @return the enabled protocols, a comma separated list.
     */
    public String getSslEnabledProtocols() {
        return m_sslEnabledProtocols;
    }

    /**
     * @return true if the clients must authenticate with a certificate.
     */
    public boolean isClientAuth() {
        return m_clientAuth;
    }

    /**
     * @return the path of the JKS store.
     */
    public String getKeyStorePath() {
        return m_keyStorePath;
    }

    /**
     * @return the password of the JKS store and of its key.
     */
    public char[] getStorePassword() {
        return m_storePassword;
    }

    /**
     * @return the type of the RMI client socket factory given to the JMX clients.
     */
    public RMIClientSocketFactoryType getRMIClientSocketFactoryType() {
        return m_rmiClientSocketFactoryType;
    }

    @Override
    public String toString() {
        return "TLSConfiguration[jmxTLS=" + isTlsEnabled() + ", httpTLS=" + isHTTPTLSEnabled()
               + ", keyStore=" + m_keyStorePath + ", cipherSuites=" + m_sslEnabledCipherSuites
               + ", protocols=" + m_sslEnabledProtocols + ", clientAuth=" + m_clientAuth
               + ", rmiClientSocketFactory=" + m_rmiClientSocketFactoryType + "]";
    }
}
