package oracle.cluster.jwc.tomcat.security.jmx;

import javax.management.remote.JMXAuthenticator;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import oracle.cluster.jwc.tomcat.security.login.LoginModuleConfig;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Authenticates the JMX clients: the credentials, a user and a password, are checked
 * by a JAAS login with the configuration of the {@link LoginModuleConfig}.
 */
public class JMXLoginAuthenticator implements JMXAuthenticator {

    private static final Log s_log = LogFactory.getLog(JMXLoginAuthenticator.class);

    private final LoginModuleConfig m_loginModuleConfig;

    /**
     * Constructor.
     * @param loginModuleConfig JAAS configuration used for the login.
     */
    public JMXLoginAuthenticator(final LoginModuleConfig loginModuleConfig) {
        m_loginModuleConfig = loginModuleConfig;
    }

    /**
     * Logs in the JMX client.
     * @param credentials a String[] holding the user and the password.
     * @return the authenticated subject.
     * @throws SecurityException if the credentials are not a user and a password, or are wrong.
     */
    @Override
    public Subject authenticate(final Object credentials) {
        if (!(credentials instanceof String[]) || ((String[]) credentials).length != 2) {
            throw new SecurityException("The credentials must be a user and a password.");
        }
        final String[] userPassword = (String[]) credentials;
        if (userPassword[0] == null || userPassword[0].isEmpty() || userPassword[1] == null) {
            throw new SecurityException("The user or the password is missing.");
        }

        CallbackHandler handler = (Callback[] callbacks) -> {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(userPassword[0]);
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(userPassword[1].toCharArray());
                }
            }
        };

        try {
            LoginContext loginContext = new LoginContext(LoginModuleConfig.LOGIN_ENTRY, new Subject(), handler,
                                                         m_loginModuleConfig.getConfiguration());
            loginContext.login();
            s_log.info("JMX login of " + userPassword[0] + " succeeded.");
            return loginContext.getSubject();
        } catch (LoginException le) {
            s_log.warn("JMX login of " + userPassword[0] + " failed: " + le.getMessage());
            throw new SecurityException("Invalid credentials for " + userPassword[0]);
        }
    }
}
