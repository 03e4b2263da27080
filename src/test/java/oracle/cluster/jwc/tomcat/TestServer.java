package oracle.cluster.jwc.tomcat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import oracle.cluster.jwc.tomcat.utl.JWCProperties;

import org.apache.catalina.startup.Catalina;

/**
 * Test helper: a copy of the shipped catalina base jwc/ in a temporary folder, set as the
 * catalina.base of this JVM, on which Tomcat starts in this JVM or in a child JVM.
 */
public final class TestServer {

    /** The user of the shipped conf/tomcat-users.xml. */
    public static final String[] CREDENTIALS = { "jwcadmin", "welcome1" };

    /** The catalina base of the tests. */
    public static final Path BASE = copyBase();

    /** The startup log of the base. */
    public static final Path START_LOG = BASE.resolve("logs").resolve("jwc-start.log");

    private TestServer() {
    }

    /**
     * Runs once, during class initialization, so catalina.base and catalina.home are set before
     * the first Tomcat start in this JVM. Only conf/ is copied, and logs/ starts empty.
     */
    private static Path copyBase() {
        try (Stream<Path> files = Files.list(Paths.get("jwc", "conf"))) {
            Path base = Files.createTempDirectory("jwc");
            Files.createDirectories(base.resolve("logs"));
            Files.createDirectories(base.resolve("conf"));
            // The cast makes the stream usable in a for-each, so an IOException from Files.copy
            // reaches the catch below instead of having to be wrapped inside a lambda.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, base.resolve("conf").resolve(file.getFileName()));
            }
            System.setProperty("catalina.base", base.toString());
            System.setProperty("catalina.home", base.toString());
            return base;
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception. A failure here leaves
            // TestServer unusable for the whole JVM.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Replaces a text in a file of the conf folder of the base.
     */
    public static void edit(final String file, final String text, final String replacement) throws IOException {
        Path path = BASE.resolve("conf").resolve(file);
        // Replaces every occurrence. If the text is absent, the file is written back unchanged
        // without any error. BASE is shared by all tests in the JVM, so an edit lasts until it is
        // reverted.
        Files.writeString(path, Files.readString(path).replace(text, replacement));
    }

    /**
     * @return a port free on this machine.
     */
    public static int freePort() throws IOException {
        // The port is released when the socket closes, so it is only likely to be free, not
        // reserved, when Tomcat binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts Tomcat on the base in this JVM.
     */
    public static Catalina start(final int httpPort, final int jmxPort) {
        // Both properties stay set after this call and apply to every later start in this JVM.
        System.setProperty("oracle.http.port", String.valueOf(httpPort));
        System.setProperty("oracle.jmx.port", String.valueOf(jmxPort));
        Catalina catalina = new Catalina();
        catalina.start();
        return catalina;
    }

    /**
     * Starts Tomcat on the base in a child JVM, as the README's start command does.
     * @param properties JVM options of the child.
     */
    public static Process startChild(final String... properties) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Dcatalina.base=" + BASE, "-Dcatalina.home=" + BASE));
        // Added before the main class, so they are JVM options of the child and not arguments of
        // Bootstrap.
        command.addAll(Arrays.asList(properties));
        command.addAll(Arrays.asList("org.apache.catalina.startup.Bootstrap", "start"));
        // stdout and stderr go together into logs/child.out, which the parent never reads.
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(BASE.resolve("logs").resolve("child.out").toFile()).start();
    }

    /**
     * Connects to the JMX server at the URL built from jwc.properties.
     */
    public static JMXConnector connect(final int jmxPort, final Object credentials,
                                       final Map<String, ?> env) throws IOException {
        Map<String, Object> environment = new HashMap<>(env);
        environment.put(JMXConnector.CREDENTIALS, credentials);
        String url = JWCProperties.getInstance().getPropertyWithArgs("oracle.rmi.url", "localhost", jmxPort);
        return JMXConnectorFactory.connect(new JMXServiceURL(url), environment);
    }

    /**
     * Connects the shipped user to the JMX server.
     */
    public static JMXConnector connect(final int jmxPort) throws IOException {
        return connect(jmxPort, CREDENTIALS, Map.of());
    }
}
