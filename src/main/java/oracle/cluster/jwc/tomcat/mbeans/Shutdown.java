package oracle.cluster.jwc.tomcat.mbeans;

public interface Shutdown {
    /**
     * Stop the web services container
     * 
     * @throws Exception stop failures
     */
    public void stop() throws Exception;
}
