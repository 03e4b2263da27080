/*
 * Starts an embedded Catalina through TestServer with TLS on both the HTTP connector and the JMX
 * server and client authentication required. It then checks that each endpoint refuses plain
 * clients and clients without a certificate. Setup builds a JKS store with keytool through sh and
 * switches clientAuth on in jwc.properties. It sets the TLS system properties before choosing two
 * free ports and starting the server. The server is shared by all tests and is stopped once at the
 * end.
 */
package oracle.cluster.jwccred.tls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import javax.management.ObjectName;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.management.remote.JMXConnector;
import javax.rmi.ssl.SslRMIClientSocketFactory;

import oracle.cluster.jwc.tomcat.TestServer;

import org.apache.catalina.startup.Catalina;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * HTTPS connector and JMX server with TLS on, client authentication required, and a store made by keytool.
 */
class TLSTest {

    /**
     * These fields are set once in start and read by every test.
     */
    private static int s_httpPort;
    private static int s_jmxPort;
    private static Catalina s_catalina;

    @BeforeAll
    static void start() throws Exception {
        // The store of the README: the server's key and its certificate as a trusted one.
        Path store = TestServer.BASE.resolve("conf").resolve("jwc.jks");
        // Deleting the old store keeps -genkeypair from failing on an alias left by an earlier
        // run.
        Files.deleteIfExists(store);
        // This prefix of keytool path, password and store is reused by each of the three commands
        // below.
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool") + " -storepass changeit -keystore "
                         + store;
        // The script makes an RSA key pair named for localhost, matching the host the tests
        // connect to. It pipes the exported certificate into an import under a second alias, so
        // one store holds both the key and the trusted certificate.
        String script = keytool + " -genkeypair -alias jwc -keyalg RSA -dname CN=localhost -ext san=dns:localhost"
                        + " -storetype JKS -keypass changeit && " + keytool + " -exportcert -alias jwc | "
                        + keytool + " -importcert -noprompt -alias jwc-trust";
        // The tool output is discarded; only a zero exit status from sh is checked.
        assertEquals(0, new ProcessBuilder("sh", "-c", script).redirectErrorStream(true)
                            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
        TestServer.edit("jwc.properties", "oracle.jwc.tls.clientAuth=false", "oracle.jwc.tls.clientAuth=true");
        System.setProperty("java.rmi.server.hostname", "localhost");
        // These are set before TestServer.start so they are in place when the server comes up.
        System.setProperty("oracle.jmx.tls", "true");
        System.setProperty("oracle.http.tls", "true");
        s_httpPort = TestServer.freePort();
        s_jmxPort = TestServer.freePort();
        s_catalina = TestServer.start(s_httpPort, s_jmxPort);
    }

    @AfterAll
    static void stop() {
        s_catalina.stop();
    }

    @Test
    void jmxServerTakesTLSClientsOnly() throws Exception {
        // This environment key makes the connector's lookup in the RMI registry use TLS sockets
        // too.
        Map<String, Object> tls = Map.of("com.sun.jndi.rmi.factory.socket", new SslRMIClientSocketFactory());
        try (JMXConnector connector = TestServer.connect(s_jmxPort, TestServer.CREDENTIALS, tls)) {
            // Getting any answer shows the TLS session and credentials were accepted; the
            // assertion also pins the oracle domain to two names.
            assertEquals(2, connector.getMBeanServerConnection().queryNames(new ObjectName("oracle:*"), null).size());
        }
        // Without the TLS socket factory, the plain connection attempt fails with an IOException.
        assertThrows(IOException.class, () -> TestServer.connect(s_jmxPort));
    }

    @Test
    void httpConnectorTakesTLSClientsOnly() throws Exception {
        HttpURLConnection https = (HttpURLConnection) new URL("https://localhost:" + s_httpPort + "/").openConnection();
        // A 404 still shows that the TLS request reached the server and got an HTTP answer.
        assertEquals(404, https.getResponseCode());
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:" + s_httpPort + "/").openConnection();
        // The HTTPS port answers plain HTTP with 400 rather than serving the request.
        assertEquals(400, http.getResponseCode());
    }

    @Test
    void clientsWithoutACertificateAreRefused() throws Exception {
        SSLContext trustOnly = SSLContext.getInstance("TLS");
        // With null key managers this context trusts the server but has no certificate to offer.
        trustOnly.init(null, new TrustManager[] { new JKSStoreFileTrustManager() }, null);
        HttpsURLConnection https = (HttpsURLConnection) new URL("https://localhost:" + s_httpPort + "/").openConnection();
        https.setSSLSocketFactory(trustOnly.getSocketFactory());
        // The server refuses the handshake, so asking for the response code throws.
        assertThrows(IOException.class, https::getResponseCode);
        try (SSLSocket jmx = (SSLSocket) trustOnly.getSocketFactory().createSocket("localhost", s_jmxPort)) {
            // The timeout makes the read fail after 10 s instead of hanging if the server never
            // answers.
            jmx.setSoTimeout(10_000);
            // The handshake runs on the first read, and refusing a client without a certificate
            // surfaces as an SSLException.
            assertThrows(SSLException.class, () -> jmx.getInputStream().read());
        }
    }
}
