package oracle.cluster.jwc.tomcat.lifecycle;

import oracle.cluster.jwc.tomcat.utl.JWCProperties;
import oracle.cluster.jwccred.tls.TLSConfiguration;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Implementation of LifecycleListener to create the TLS configuration for the JWC servers HTTP and JMX.
 */
public class OracleTLSLifecycleListener implements LifecycleListener {

    private static final Log log = LogFactory.getLog(OracleTLSLifecycleListener.class);

    /**
     * Event listening
     * - On 'before_init', initializes the TLS configuration from the JWC properties if
     *   TLS is enabled for either HTTP server or JMX server
     * @param event the Lifecylee event thrown.
     */
    @Override
    public void lifecycleEvent(LifecycleEvent event) {
       log.debug("Processing event: " + event.getType());

       try {
          TLSConfiguration tlsConfig = TLSConfiguration.getInstance();
          if ((tlsConfig.isTlsEnabled() || tlsConfig.isHTTPTLSEnabled())) {
              if(Lifecycle.BEFORE_INIT_EVENT.equals(event.getType())){
                  tlsConfig.init(JWCProperties.getInstance().getProperties());
                  tlsConfig.setServerTLSProperties();
                  log.info(tlsConfig.toString());
              }
          }
       } catch (Throwable ex) {
          // All errors are fatal for now
          log.fatal("Unexpected error: ", ex);
          throw new IllegalStateException(ex);
       }
    }
}
