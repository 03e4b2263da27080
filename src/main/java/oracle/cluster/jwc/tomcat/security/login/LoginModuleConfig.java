package oracle.cluster.jwc.tomcat.security.login;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.URIParameter;

import javax.security.auth.login.Configuration;

/**
 * JAAS login configuration of the JWC, read from conf/jaas.config under catalina.base
 * in the JDK's JAAS file format. Its entry {@value #LOGIN_ENTRY} is the JMX login.
 */
public class LoginModuleConfig {

    /**
     * Name of the configuration entry used by the JMX login.
     */
    public static final String LOGIN_ENTRY = "JWCJMXLogin";

    private static final String CATALINA_BASE = "catalina.base";
    private static final String FILE_NAME     = "jaas.config";
    private static final String CONFIG_TYPE   = "JavaLoginConfig";

    private final Configuration m_configuration;

    /**
     * Reads the JAAS configuration file.
     * @throws IOException if the file cannot be read or parsed.
     */
    public LoginModuleConfig() throws IOException {
        File configDir = new File(new File(System.getProperty(CATALINA_BASE)), "conf");
        try {
            m_configuration = Configuration.getInstance(CONFIG_TYPE,
                                  new URIParameter(new File(configDir, FILE_NAME).toURI()));
        } catch (NoSuchAlgorithmException nsae) {
            throw new IOException(nsae);
        }
    }

    /**
     * @return the JAAS login configuration.
     */
    public Configuration getConfiguration() {
        return m_configuration;
    }
}
