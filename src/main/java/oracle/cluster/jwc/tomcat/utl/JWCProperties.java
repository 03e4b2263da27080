package oracle.cluster.jwc.tomcat.utl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * JWC Properties
 */
public class JWCProperties {

    private Properties m_properties = null;

    private static final String CATALINA_BASE = "catalina.base";
    private static final String FILE_NAME     = "jwc.properties";

    private static JWCProperties s_jwcProperties = null;

    private JWCProperties() {
        File baseFile = new File(System.getProperty(CATALINA_BASE));
        File configDir = new File(baseFile, "conf");
        File file = new File(configDir, FILE_NAME);
        try (InputStream inputStream = new FileInputStream(file);) {
            m_properties = new Properties();
            m_properties.load(inputStream);
        } catch (FileNotFoundException fnfe) {
            throw new IllegalArgumentException(fnfe);
        } catch (IOException ioe) {
            throw new IllegalArgumentException(ioe);
        }
    }

    /**
     * Get the JWC Properties.
     * @return the JWC Properties.
     */
    public synchronized static JWCProperties getInstance() {
        if (s_jwcProperties == null) {
            s_jwcProperties = new JWCProperties();
        }
        return s_jwcProperties;
    }

    /**
     * Get the property for the passed key or null if it does not exist. 
     * @param key Key to get the value from.
     * @return the property for the passed key or null if it does not exist.
     */
    public String getProperty(final String key) {
        return m_properties.getProperty(key);
    }
    
    /**
     * Get property for the passed key.
     * @param key key for the property.
     * @param defaultValue Value returned in the key is not found. 
     * @return Found or default value for the passed key.
     */
    public String getProperty(final String key, final String defaultValue) {
        return m_properties.getProperty(key, defaultValue);
    }

    /**
     * Returns the properties read during the instantiation of this instance.
     * @return The properties read during the instantiation of this instance.
     */
    public Properties getProperties() {
        return m_properties;
    }

    /**
     * Get the property for the passed key formatting it with the passed arguments. 
     * @param key Key for the property.
     * @param args Arguments to add to the property 
     * @return Formatted property
     */
    public String getPropertyWithArgs(final String key, final Object... args) {
        return MessageFormat.format(m_properties.getProperty(key), args);
    }

}
