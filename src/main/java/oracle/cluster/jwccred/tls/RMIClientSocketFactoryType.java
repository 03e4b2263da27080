package oracle.cluster.jwccred.tls;

import java.rmi.server.RMIClientSocketFactory;

import javax.rmi.ssl.SslRMIClientSocketFactory;

/**
 * Types of the RMI client socket factory that the JMX clients get from the server.
 */
public enum RMIClientSocketFactoryType {

    /**
     * TLS sockets of the JDK's {@link SslRMIClientSocketFactory}, a class every JMX client has.
     */
    TLS;

    /**
     * @return a new client socket factory of this type.
     */
    public RMIClientSocketFactory getClientSocketFactory() {
        return new SslRMIClientSocketFactory();
    }
}
