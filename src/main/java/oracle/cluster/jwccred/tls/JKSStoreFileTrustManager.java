package oracle.cluster.jwccred.tls;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that trusts the certificates of the JKS store file named by the {@link TLSConfiguration}.
 */
public class JKSStoreFileTrustManager implements X509TrustManager {

    private final X509TrustManager m_trustManager;

    /**
     * Loads the certificates of the configured store.
     * @throws GeneralSecurityException if the store cannot be read.
     * @throws IOException if the store file cannot be read.
     */
    public JKSStoreFileTrustManager() throws GeneralSecurityException, IOException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(TLSConfiguration.getInstance().loadKeyStore());
        m_trustManager = (X509TrustManager) factory.getTrustManagers()[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        m_trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        m_trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return m_trustManager.getAcceptedIssuers();
    }
}
