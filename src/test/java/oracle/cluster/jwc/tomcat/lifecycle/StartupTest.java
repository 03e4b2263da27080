/*
 * Starts Tomcat on the shared `TestServer` base and checks both a good start and starts that fail.
 * A good start runs in this JVM and checks the server state, the HTTP port, the oracle MBeans and
 * that no startup log is written. Each wrong start runs in a child JVM that must exit, and it must
 * leave a SEVERE entry with the exception and its stack in `jwc-start.log`.
 */
package oracle.cluster.jwc.tomcat.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.cluster.jwc.tomcat.TestServer;

import org.apache.catalina.LifecycleState;
import org.apache.catalina.startup.Catalina;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Start of Tomcat on the shipped base: the listeners of conf/server.xml.
 */
class StartupTest {

    @Test
    void goodStartServesHttpAndRegistersTheMBeans() throws Exception {
        int httpPort = TestServer.freePort();
        MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
        ObjectName oracleMBeans = new ObjectName("oracle:*");
        Catalina catalina = TestServer.start(httpPort, TestServer.freePort());
        try {
            assertEquals(LifecycleState.STARTED, catalina.getServer().getState());
            HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:" + httpPort + "/").openConnection();
            // Any HTTP answer shows that the connector is listening; the base is expected to serve
            // nothing at the root, so the answer is 404.
            assertEquals(404, http.getResponseCode());
            assertEquals(Set.of(new ObjectName("oracle:name=Shutdown,version=18.0.0.0.0"),
                                new ObjectName("oracle:name=JMXServerMBean,version=18.0.0.0.0")),
                         mbeanServer.queryNames(oracleMBeans, null));
            // The startup log is written only when the start fails, as the wrong-start cases show.
            assertFalse(Files.exists(TestServer.START_LOG));
        } finally {
            catalina.stop();
        }
        // After the stop the oracle MBeans must be unregistered, so the next start can register
        // them again.
        assertTrue(mbeanServer.queryNames(oracleMBeans, null).isEmpty());
    }

    /**
     * The cases are: no HTTP port; the port "8o8o", which is not a number; the JDK's own jmxremote
     * agent port, given with its other options; and an HTTP port with no JMX port. That last case
     * moves the failure on to the JMX port check.
     */
    static Stream<Arguments> wrongStarts() throws Exception {
        String httpPort = "-Doracle.http.port=" + TestServer.freePort();
        return Stream.of(
            Arguments.of(List.of(), "oracle.http.port is missing"),
            Arguments.of(List.of("-Doracle.http.port=8o8o"), "oracle.http.port must be a number"),
            Arguments.of(List.of(httpPort, "-Dcom.sun.management.jmxremote.port=" + TestServer.freePort(),
                                 "-Dcom.sun.management.jmxremote.authenticate=false",
                                 "-Dcom.sun.management.jmxremote.ssl=false"),
                         "com.sun.management.jmxremote.port cannot be provided"),
            Arguments.of(List.of(httpPort), "oracle.jmx.port is missing"));
    }

    @ParameterizedTest
    @MethodSource("wrongStarts")
    void wrongStartEndsWithTheErrorInTheStartupLog(List<String> properties, String error) throws Exception {
        // The failure ends the child JVM, so the test can wait for it to exit; the test JVM keeps
        // running.
        Process tomcat = TestServer.startChild(properties.toArray(new String[0]));
        try {
            assertTrue(tomcat.waitFor(60, TimeUnit.SECONDS), "the start goes on");
        } finally {
            tomcat.destroyForcibly();
        }
        String log = Files.readString(TestServer.START_LOG);
        // `AgentStartLogFormatter` writes the level and then the logger name followed by a colon,
        // which gives this text.
        assertTrue(log.contains(" SEVERE oracle.cluster.jwc.tomcat.lifecycle.OracleServerLifecycleListener: "), log);
        assertTrue(log.contains("java.lang.IllegalArgumentException: " + error), log);
        // Stack frames come from `printStackTrace`, which puts a tab and "at" before each frame.
        assertTrue(log.contains("\tat oracle.cluster.jwc.tomcat."), log);
    }
}
