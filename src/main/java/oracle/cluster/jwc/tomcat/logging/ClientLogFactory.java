package oracle.cluster.jwc.tomcat.logging;

import java.util.logging.Logger;

/**
 * Factory of the loggers of the JWC client side code, which runs outside Tomcat.
 */
public final class ClientLogFactory {

    private ClientLogFactory() {
    }

    /**
     * Get the logger of the passed name.
     * @param name Name of the logger.
     * @return the logger.
     */
    public static Logger getLogger(final String name) {
        return Logger.getLogger(name);
    }
}
