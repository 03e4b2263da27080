package oracle.cluster.jwccred.tls;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * Key manager over the keys of the JKS store file named by the {@link TLSConfiguration}.
 */
public class JKSStoreFileKeyManager implements X509KeyManager {

    private final X509KeyManager m_keyManager;

    /**
     * Loads the keys of the configured store.
     * @throws GeneralSecurityException if the store or its keys cannot be read.
     * @throws IOException if the store file cannot be read.
     */
    public JKSStoreFileKeyManager() throws GeneralSecurityException, IOException {
        TLSConfiguration tlsConfig = TLSConfiguration.getInstance();
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(tlsConfig.loadKeyStore(), tlsConfig.getStorePassword());
        m_keyManager = (X509KeyManager) factory.getKeyManagers()[0];
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return m_keyManager.getClientAliases(keyType, issuers);
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return m_keyManager.chooseClientAlias(keyType, issuers, socket);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return m_keyManager.getServerAliases(keyType, issuers);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return m_keyManager.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return m_keyManager.getCertificateChain(alias);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return m_keyManager.getPrivateKey(alias);
    }
}
