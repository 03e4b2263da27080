/*
 * Stops and destroys a Tomcat Server, then exits the JVM, unless the server is already in a
 * stopping or destroyed state.
 */
package oracle.cluster.jwc.tomcat.mbeans.impl;

import oracle.cluster.jwc.tomcat.mbeans.Shutdown;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Server;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Stop the server and shutdown the platform JVM.
 */
public class ShutdownImpl implements Shutdown{
    
    private static final Log log = LogFactory.getLog(ShutdownImpl.class);

    /**
     * Static, so each constructor call replaces the server that every instance will stop.
     */
    private static Server s_server = null;

    /**
     * Constructor.
     * 
     * @param server server to stop
     */
    public ShutdownImpl(final Server server){
        s_server = server;
    }
    
    @Override
    public synchronized void stop() throws Exception{
        log.info("Trying to stop the container");
        try{
            LifecycleState currentstate = s_server.getState();
            
            // LifecycleState compares by declaration order, so states from STOPPING_PREP through
            // DESTROYED skip the shutdown; STARTED comes before that range and FAILED after it, so
            // both proceed.
            if(LifecycleState.STOPPING_PREP.compareTo(currentstate) <= 0 && 
                LifecycleState.DESTROYED.compareTo(currentstate) >= 0){
                log.info("The container is stopping, nothing to do.");
            }else{
                s_server.stop();
                s_server.destroy();
                log.info("The container has stopped.");
                // Reached only after stop and destroy both return; a LifecycleException is logged
                // below and the JVM keeps running.
                System.exit(0);
            }
        }catch(LifecycleException e){
            log.error("Catalina.stop", e);
        }
    }
}
