package oracle.cluster.jwc.tomcat.utl;

import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.AgentLoadException;
import com.sun.tools.attach.VirtualMachine;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.cluster.jwc.tomcat.logging.ClientLogFactory;

/**
 * Utility class for all the packages
 */
public class Util {

    private static Logger s_logger = ClientLogFactory.getLogger(Util.class.getName());
    
    private static final String CONNECTOR_ADDRESS_PROP = "com.sun.management.jmxremote.localConnectorAddress";

    /**
     * Get the connector address for the passed {@link VirtualMachine} VM. If it is not set, try to start the local agent
     * in the passed VM. 
     * @param vm The {@link VirtualMachine} to get the connector address from.
     * @return Connector address for the passed VM.
     * @throws IOException  Exception raise while trying to load the local agent.
     * @throws AgentLoadException Exception raise while trying to load the local agent.
     * @throws AgentInitializationException Exception raise while trying to load the local agent.
     */
    public static String getConnectorAddress(final VirtualMachine vm) throws IOException, AgentLoadException,
                                                             AgentInitializationException {
        // check if the JVM has the JMX agent loaded. If not, load.
        Properties agentProperties = vm.getAgentProperties();
        // This property exists only while a local JMX management agent is running in the target
        // VM.
        String connectorAddress = agentProperties.getProperty(CONNECTOR_ADDRESS_PROP);
        if(connectorAddress == null){
            s_logger.finest("Attempting to start local agent.");
            vm.startLocalManagementAgent();
            // The properties are read again because the earlier Properties object was fetched
            // before the agent was started.
            connectorAddress = vm.getAgentProperties().getProperty(CONNECTOR_ADDRESS_PROP);
            s_logger.finest("The local agent has been loaded.");
        }
        s_logger.finest("Connector Address: " + connectorAddress);
        // The address is returned as read, whether found on the first read or after starting the
        // agent.
        return connectorAddress;
    }

}
