/*
 * Tests Util.getConnectorAddress against a second JVM launched from this class's own main method.
 * The test waits for the child's "ready" line and attaches to it by process id. It then connects
 * to the returned JMX address and checks that the Runtime MBean reports the child's pid. Asking
 * again must give the same address. The child process is destroyed in every case.
 */
package oracle.cluster.jwc.tomcat.utl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;

import com.sun.tools.attach.VirtualMachine;

/**
 * Util.getConnectorAddress on a JVM started without a local management agent.
 */
class UtilTest {

    /**
     * The target JVM: says it is ready and waits.
     */
    public static void main(String[] args) throws InterruptedException {
        // The test blocks on reading this line, so it cannot attach before this JVM is running.
        System.out.println("ready");
        // The sleep only keeps the process alive for the test; 120 s caps its life if the test
        // never destroys it.
        Thread.sleep(120_000);
    }

    @Test
    void connectorAddressStartsTheLocalAgentOnce() throws Exception {
        // This uses the java binary of the running JDK and the test classpath, so the child can
        // load UtilTest and runs its main.
        Process target = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                                            "-cp", System.getProperty("java.class.path"), UtilTest.class.getName()).start();
        try {
            new BufferedReader(new InputStreamReader(target.getInputStream())).readLine();
            VirtualMachine vm = VirtualMachine.attach(String.valueOf(target.pid()));
            String address = Util.getConnectorAddress(vm);
            try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(address))) {
                // A matching pid proves the address leads to the child JVM and not to the test's
                // own JVM.
                assertEquals(target.pid(), connector.getMBeanServerConnection()
                                                    .getAttribute(new ObjectName("java.lang:type=Runtime"), "Pid"));
            }
            // A second call on the same VM must return the same address instead of starting
            // another agent.
            assertEquals(address, Util.getConnectorAddress(vm));
            vm.detach();
        } finally {
            // This sits in finally so a failed assertion does not leave the child JVM running.
            target.destroy();
        }
    }
}
