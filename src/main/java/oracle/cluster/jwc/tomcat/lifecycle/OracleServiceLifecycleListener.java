package oracle.cluster.jwc.tomcat.lifecycle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.cluster.jwc.tomcat.utl.JWCProperties;
import oracle.cluster.jwccred.tls.TLSConfiguration;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.IntrospectionUtils;

/**
 * Implementation of LifecycleListener to manage the JWC Service component.
 * The class is responsible to register JWC Connectors.
 */
public class OracleServiceLifecycleListener implements LifecycleListener {

    private static final Log s_log = LogFactory.getLog(OracleServiceLifecycleListener.class);
    /**
     * Read from JWCProperties, not from system properties.
     */
    private static final String HTTP_SSL_PROTOCOLS_PROP = "oracle.jwc.http.connector.ssl.protocols";
    @Override
    public void lifecycleEvent(LifecycleEvent le) {
        try {
            if (Lifecycle.BEFORE_START_EVENT.equals(le.getType())) {
                Service service = (Service) le.getLifecycle();
                // The port string is passed on unchecked here. OracleServerLifecycleListener
                // checks that it is digits at before_init.
                createHTTPConnector(service, System.getProperty("oracle.http.port"), TLSConfiguration.getInstance().isHTTPTLSEnabled());
            }
        } catch (Throwable t) {
            // All exceptions are fatal for now
            s_log.fatal("Unexpected error: ", t);
            throw new IllegalStateException(t);
        }
    }


    /**
     * Create the default HTTP connector and register it in the Container.
     * TLS properties are applied when TLS is enabled for HTTP.
     * @param service The service that will be a container for the default JWC connectors
     * @param port The port used by the default connector
     * @param tlsEnabled Whether or not this connector is TLS Enabled
     */
    private void createHTTPConnector(Service service, String port, boolean tlsEnabled){
        s_log.info("Create and register HTTP connector[port=" + port + ",tlsEnabled=" + tlsEnabled + "]");
        Connector httpConnector = new Connector("HTTP/1.1");
        Map<String, String> properties = new HashMap<>();
        // TLS entries are added afterwards, so any key present in both maps takes the TLS value.
        properties.putAll(getHttpProperties(port));
        if(tlsEnabled){
            TLSConfiguration tlsConfig = TLSConfiguration.getInstance();
            properties.putAll(getHttpTLSProperties(tlsConfig.getKeyStorePath(), tlsConfig.getStorePassword(), tlsConfig.isClientAuth()));
        }
        // Dynamically add all properties to the connector through bean introspection.
        for(Map.Entry<String, String> prop : properties.entrySet()){
            // With the last argument true, names that have no setter go to the connector's generic
            // property setter instead of being dropped.
            IntrospectionUtils.setProperty(httpConnector, prop.getKey(), prop.getValue(), true);
        }
        service.addConnector(httpConnector);
        s_log.info("HTTP Connector was added to Container instance.");
    }


    /**
     * Collects properties needed by the JWC to create the default HTTP Connector.
     * @param port The port used by the connector
     * @return Returns the Http properties required for the HTTP Connector to be created.
     */
    private Map<String, String> getHttpProperties(String port){
        Map<String, String> prop = new HashMap<>();
        prop.put("port", port);
        // In milliseconds: 20000 is 20 seconds.
        prop.put("connectionTimeout", "20000");
        prop.put("Server", null); // Null value removes SERVER tag
        s_log.debug("HTTP Properties: " + Arrays.toString(prop.entrySet().toArray()));
        return prop;
    }


    /**
     * Collects TLS properties needed by the JWC to enable TLS on the default HTTP Connector.
     * @param keyStorePath The keystore path as set by TLSConfiguration
     * @param keyStorePass  The store password as set by TLSConfiguration
     * @param clientAuth Sets clientAuth as ClientAuth or Want Clientauth
     *
     * @return Returns a map of HTTP TLS properties i.e. keystore, password, client auth....
     *
     */
    private Map<String,String> getHttpTLSProperties(String keyStorePath, char[] keyStorePass, boolean clientAuth){
        Map<String, String> prop = new HashMap<>();
        prop.put("secure", Boolean.toString(true));
        prop.put("SSLEnabled", Boolean.toString(true));
        prop.put("keystoreFile", keyStorePath);
        prop.put("keystorePass", new String(keyStorePass));
        // Only "true" or "false" is ever passed here.
        prop.put("clientAuth", Boolean.toString(clientAuth));
        prop.put("sslProtocol", "TLS");
        String httpSslProtocols = JWCProperties.getInstance().getProperty(HTTP_SSL_PROTOCOLS_PROP);
        // When the property is unset or empty, sslEnabledProtocols is left out and the connector
        // keeps its own default.
        if (httpSslProtocols != null && !httpSslProtocols.isEmpty()) {
            prop.put("sslEnabledProtocols", httpSslProtocols);
        }
        // keystorePass is left out of the debug text. Any other secret added to this map would
        // need the same filter.
        String tlsProps = prop.entrySet().stream().filter(entry->!entry.getKey().equals("keystorePass")).map(String::valueOf).collect(Collectors.joining(", ", "[", "]"));
        s_log.debug("HTTP TLS Properties: " + tlsProps);
        return prop;
    }

}
