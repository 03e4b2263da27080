/*
 * Keeps at most one JMXServer: start gets one from JMXServerFactory and starts it only when none
 * is held, and stop stops the held server and clears the field so a later start builds a new one.
 * The constructor can call start at once, and both operations first set the thread's context class
 * loader.
 */
package oracle.cluster.jwc.tomcat.mbeans.impl;

import java.io.IOException;

import oracle.cluster.jwc.tomcat.jmx.JMXServer;
import oracle.cluster.jwc.tomcat.jmx.JMXServerFactory;
import oracle.cluster.jwc.tomcat.mbeans.JMXServerMBean;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/** The JMXServerMBean implementation. The JMXServer is started based on the passed argument
 * autoStart. 
 */
public class JMXServerMBeanImpl implements JMXServerMBean {

	/** Constant for Apache logger. */
	private static final Log s_log = LogFactory.getLog(JMXServerMBeanImpl.class); 

    /**
     * Null until start obtains a server; every stop call resets it to null.
     */
    private JMXServer m_jmxServer;

	/** Constructor.
	 * @param autoStart Enable / disable auto start the JMX Server. 
	 * @throws IOException Problems starting the JMXServer (auto start) 
	 */
	public JMXServerMBeanImpl(final boolean autoStart) throws IOException{
		s_log.debug("Auto start JMX Server :" + autoStart);
		if (autoStart){
			start();
		}
	}

	@Override
	public void start() throws IOException {
	    s_log.info("Attempting to start a JMXServer.");
		setClassLoader();
		try{
			if(m_jmxServer == null ){
				m_jmxServer = JMXServerFactory.getJMXServer();
				m_jmxServer.start();
		        s_log.info("The JMXServer has been started.");
			}else{
	            s_log.info("A JMXServer is running, nothing to do.");
			}
		}catch(InstantiationException | IllegalAccessException | ClassNotFoundException e ){
			s_log.error(e.getMessage(), e);
			throw new IOException(e);
		}
	}

	@Override
	public void stop() throws IOException {
        s_log.info("Attempting to stop the existing JMXServer.");
		setClassLoader();
		try{
			if ( m_jmxServer != null ) {
				m_jmxServer.stop();
	            s_log.info("the JMXServer has been stopped.");
			}else{
	            s_log.info("The JMXServer was already stopped, nothing to do.");
			}
		}finally{
			// Cleared in finally so even a failing stop drops the old server, letting the next
			// start create a new one.
			m_jmxServer = null;
		}
	}
	
	/**
	 * Sets the current thread's context class loader to the loader of this class; it is not
	 * restored afterwards.
	 */
	private void setClassLoader(){
        Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
        s_log.debug("Classloader was set.");
    }
}
