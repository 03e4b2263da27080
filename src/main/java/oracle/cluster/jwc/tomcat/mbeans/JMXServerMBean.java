package oracle.cluster.jwc.tomcat.mbeans;

import java.io.IOException;

public interface JMXServerMBean {

	/** Start the JMX Server . 
	 * @throws IOException Problems starting the JMXServer.
	 */
	public void start() throws IOException;

    /** Shutdown the JMXServer. 
     * @throws IOException Problems stopping the JMXServer.
     */
    public void stop() throws IOException;
}
