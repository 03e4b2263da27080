package oracle.cluster.jwc.tomcat.jmx.impl;

import java.io.IOException;

import oracle.cluster.jwc.tomcat.jmx.BaseJMXServer;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Non TLS implmentation
 */
public class JMXServerImpl extends BaseJMXServer {

    private static final Log log = LogFactory.getLog(JMXServerImpl.class);


   /**
    * Instantiate a non-TLS JMX Server.
    *
    * @throws InstantiationException if we fail to instantiate the proxyClass
    * @throws IllegalAccessException if we don't have permission to instantiate this
    * class
    * @throws ClassNotFoundException if the classloader can't find the specified class.
    * @throws IOException when a IO error occurs.
    */
    public JMXServerImpl() throws InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
        log.info("JMX server is configured.");
    }
}
