package oracle.cluster.jwc.tomcat.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formatter of the startup log: one entry a record with its time, level, logger,
 * message and the stack of the exception it carries.
 */
public class AgentStartLogFormatter extends Formatter {

    private static final String FORMAT = "%1$tF %1$tT.%1$tL %2$s %3$s: %4$s%n";

    @Override
    public String format(LogRecord record) {
        StringWriter entry = new StringWriter();
        PrintWriter writer = new PrintWriter(entry);
        writer.printf(FORMAT, record.getMillis(), record.getLevel(), record.getLoggerName(), formatMessage(record));
        if (record.getThrown() != null) {
            record.getThrown().printStackTrace(writer);
        }
        writer.flush();
        return entry.toString();
    }
}
