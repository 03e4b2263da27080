package oracle.cluster.jwc.tomcat.lifecycle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import oracle.cluster.jwc.tomcat.logging.AgentStartLogFormatter;
import oracle.cluster.jwc.tomcat.utl.JWCProperties;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Creates a log handler early in the Tomcat's event lifecycle to log
 * errors at startup into a dedicated file. The security JMX and login loggers
 * are turned off while the handler is active and set back to SEVERE once
 * the server is started.
 */
public class StartEventLifecycleListener implements LifecycleListener {

    private static final Log s_log = LogFactory.getLog(StartEventLifecycleListener.class);

    private static final String STARTUP_LOG_FILE = "oracle.jwc.lifecycle.start.log.fileName";

    private FileHandler m_fileHandler = null;
    
    private static final List<String>
        SECURITY_JMX_LOGGERS = new ArrayList<>(Arrays.asList("oracle.cluster.jwc.tomcat.security.jmx",
                                                             "oracle.cluster.jwc.tomcat.security.login")); 
    
    /**
     * Manages the startup log file handler based on the event type:
     * <ul>
     * <li>'before_init': creates the file handler.</li>
     * <li>'after_start': stops the file handler.</li>
     * </ul>
     *
     * @param event the Lifecycle event thrown.
     */
    @Override
    public void lifecycleEvent(LifecycleEvent event){
       s_log.debug("Processing event: " + event.getType());

       try {
          if (Lifecycle.BEFORE_INIT_EVENT.equals(event.getType())) {
              createFileHandler();
          } else if (Lifecycle.AFTER_START_EVENT.equals(event.getType())) {
              stopFileHandler();
          }
       } catch (Throwable ex) {
          // All errors are fatal
          s_log.fatal("Unexpected error: ", ex);
          throw new IllegalStateException(ex);
       }
   }


   /**
    * @return the log file name of the StartEvent listener for JMX
    */
    private String getFileName() {
        JWCProperties properties = JWCProperties.getInstance();
        StringJoiner sj = new StringJoiner(File.separator);
        sj.add(System.getProperty("catalina.base")).add("logs").add(properties.getProperty(STARTUP_LOG_FILE));
        return sj.toString();
    }


   /**
    * Creates the file log handler.
    *
    * @throws SecurityException
    * @throws IOException
    */
    private void createFileHandler() throws SecurityException, IOException {
        String fileName = getFileName();
        s_log.debug("Creating FileHandler to log startup event :" + fileName);

        // Make sure we do not have any leftover log file
        Path filePath = Paths.get(fileName);

        if(Files.exists(filePath)){
            Files.delete(filePath);
            s_log.debug("Old script agent log was removed.");
        }

        Logger rootLogger = LogManager.getLogManager().getLogger("");
        s_log.debug("create fileHandler for ScriptAgent");

        // Do not append to an existing file.
        m_fileHandler = new FileHandler(fileName, false);
        m_fileHandler.setFormatter(new AgentStartLogFormatter());
        m_fileHandler.setLevel(Level.SEVERE);

        rootLogger.addHandler(m_fileHandler);
        setSecurityJMXLogger(Level.OFF);

        s_log.info("Startup log file was created : " + fileName);
    }


    /**
     * Stops the file handler, removes it from the root logger and sets the
     * security JMX loggers back to SEVERE.
     * If the log file is empty, the startup was successful and the file is deleted.
     *
     * @throws IOException
     */
    private void stopFileHandler() throws IOException {
       if(m_fileHandler != null){ // If not create or already stopped
           m_fileHandler.close();
           LogManager.getLogManager().getLogger("").removeHandler(m_fileHandler);
           setSecurityJMXLogger(Level.SEVERE);
           
           Path file = Paths.get(getFileName());
           if(!Files.exists(file)){
               s_log.warn("The startup logger file does not exist.");
               s_log.warn("Uncertain startup process, the checker must check if it was successful.");
           }else if(Files.size(file) == 0){
               s_log.info("The startup was succesful, the startup logger has been turned off.");
               Files.delete(file);
               s_log.debug("Old script agent log was removed.");
           }else{
               s_log.warn("The startup failed, the startup logger has error messages.");
           }
       }
    }


    /**
     * Sets the level of the security JMX and login loggers.
     */
    private void setSecurityJMXLogger(Level level){
        SECURITY_JMX_LOGGERS.forEach(jmxLogger -> {
           Logger jmxLog = Logger.getLogger(jmxLogger);
           jmxLog.setLevel(level);
           s_log.info("Logger " + jmxLogger + " level set to " + level);
        });
    }
}
