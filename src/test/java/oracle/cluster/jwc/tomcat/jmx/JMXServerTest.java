/*
 * Tests the JMX server of a Tomcat started on the shared `TestServer` base: the login, starting
 * and stopping the server through its management MBean, a forwarder supplied by class name, and
 * the Shutdown MBean. Each test takes free ports from `TestServer.freePort` and stops its
 * `Catalina` in a finally block, so later tests can start again on the same base.
 */
package oracle.cluster.jwc.tomcat.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import oracle.cluster.jwc.tomcat.TestServer;

import org.apache.catalina.startup.Catalina;
import org.junit.jupiter.api.Test;

/**
 * The JMX server of the JWC: its login, its management MBean, its forwarder and the Shutdown MBean.
 */
class JMXServerTest {

    private static final String JMX_SERVER_MBEAN = "oracle:name=JMXServerMBean,version=18.0.0.0.0";

    /**
     * A forwarder of the caller's own: records the calls made through the connector.
     */
    public static class RecordingForwarder implements InvocationHandler {
        /**
         * Static because the server creates the instance, not the test; a copy-on-write list
         * because calls arrive on connector threads while the test reads.
         */
        static final List<String> s_calls = new CopyOnWriteArrayList<>();
        private MBeanServer m_mbeanServer;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // `setMBeanServer` and `getMBeanServer` belong to the forwarder itself, so they are
            // answered here and not passed on or recorded.
            if (method.getName().equals("setMBeanServer")) {
                m_mbeanServer = (MBeanServer) args[0];
                return null;
            }
            if (method.getName().equals("getMBeanServer")) {
                return m_mbeanServer;
            }
            s_calls.add(method.getName());
            try {
                // Every other `MBeanServer` method is recorded by name and replayed on the wrapped
                // server.
                return method.invoke(m_mbeanServer, args);
            } catch (InvocationTargetException e) {
                // Rethrows the wrapped server's own exception, so the remote client sees it
                // instead of a reflection wrapper.
                throw e.getCause();
            }
        }
    }

    @Test
    void loginAcceptsTheShippedUserOnly() throws Exception {
        int jmxPort = TestServer.freePort();
        Catalina catalina = TestServer.start(TestServer.freePort(), jmxPort);
        try {
            try (JMXConnector connector = TestServer.connect(jmxPort)) {
                // Expects the two oracle MBeans, Shutdown and JMXServerMBean, which `StartupTest`
                // also expects.
                assertEquals(2, connector.getMBeanServerConnection().queryNames(new ObjectName("oracle:*"), null).size());
            }
            // Covers a wrong password, an empty user, no credentials and a one-element array; each
            // must fail the connect with `SecurityException`.
            for (Object credentials : new Object[] { new String[] { "jwcadmin", "wrong" }, new String[] { "", "" },
                                                     null, new String[] { "jwcadmin" } }) {
                assertThrows(SecurityException.class, () -> TestServer.connect(jmxPort, credentials, Map.of()));
            }
        } finally {
            catalina.stop();
        }
    }

    @Test
    void jmxServerMBeanStartsAndStopsTheServer() throws Exception {
        MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
        ObjectName jmxServer = new ObjectName(JMX_SERVER_MBEAN);
        int jmxPort = TestServer.freePort();
        // `BASE` is shared by every test in this JVM, so the edit is undone in the finally block;
        // otherwise later starts would get no JMX server.
        TestServer.edit("server.xml", "startJMXServer=\"true\"", "startJMXServer=\"false\"");
        Catalina catalina = TestServer.start(TestServer.freePort(), jmxPort);
        try {
            // Nothing listens on the port yet, so the connect fails with `IOException`.
            assertThrows(IOException.class, () -> TestServer.connect(jmxPort));
            // The MBean is reached through the local platform server, because no remote connector
            // is running.
            mbeanServer.invoke(jmxServer, "start", null, null);
            TestServer.connect(jmxPort).close();
            mbeanServer.invoke(jmxServer, "stop", null, null);
            assertThrows(IOException.class, () -> TestServer.connect(jmxPort));
            mbeanServer.invoke(jmxServer, "start", null, null);
            TestServer.connect(jmxPort).close();
        } finally {
            TestServer.edit("server.xml", "startJMXServer=\"false\"", "startJMXServer=\"true\"");
            catalina.stop();
        }
    }

    @Test
    void forwarderSeesTheCallsOfTheConnector() throws Exception {
        int jmxPort = TestServer.freePort();
        // Set before the start so the server picks it up, and cleared in the finally block so
        // later starts run without the forwarder.
        System.setProperty(JMXServer.PROXY, RecordingForwarder.class.getName());
        Catalina catalina = TestServer.start(TestServer.freePort(), jmxPort);
        try (JMXConnector connector = TestServer.connect(jmxPort)) {
            connector.getMBeanServerConnection().getMBeanCount();
            assertTrue(RecordingForwarder.s_calls.contains("getMBeanCount"), RecordingForwarder.s_calls.toString());
        } finally {
            System.clearProperty(JMXServer.PROXY);
            catalina.stop();
        }
    }

    /**
     * Runs Tomcat in a child JVM because the Shutdown MBean ends the JVM it runs in.
     */
    @Test
    void shutdownMBeanEndsTheJVM() throws Exception {
        int jmxPort = TestServer.freePort();
        Process tomcat = TestServer.startChild("-Doracle.http.port=" + TestServer.freePort(),
                                               "-Doracle.jmx.port=" + jmxPort);
        try {
            MBeanServerConnection connection = null;
            // Polls every 200 ms until the child's JMX server answers; the `IOException` is
            // rethrown once 60 s have passed or the child has died.
            for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60); connection == null; Thread.sleep(200)) {
                try {
                    connection = TestServer.connect(jmxPort).getMBeanServerConnection();
                } catch (IOException e) {
                    if (System.nanoTime() > end || !tomcat.isAlive()) {
                        throw e;
                    }
                }
            }
            try {
                connection.invoke(new ObjectName("oracle:name=Shutdown,version=18.0.0.0.0"), "stop", null, null);
            } catch (IOException e) {
                // the JVM ends before it answers
            }
            // The child must exit within 60 s, and `destroyForcibly` removes it if it hangs.
            assertTrue(tomcat.waitFor(60, TimeUnit.SECONDS));
        } finally {
            tomcat.destroyForcibly();
        }
        // Exit value 0 shows that the stop was orderly.
        assertEquals(0, tomcat.exitValue());
    }
}
