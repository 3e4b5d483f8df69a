package pw.jalvaro.common.log.syslog;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.log.syslog.writer.SyslogWriter;

/**
 * Provides the core native functionality for the application to communicate
 * with a syslog server
 * 
 */
public class Syslog implements SyslogConstants {
    /**
     * 序列化UID
     */
    private static final long serialVersionUID = 3176239586871078860L;

    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Syslog.class);

    protected boolean backLogStatus = false;

    protected String syslogProtocol = null;

    private SyslogWriter logWriter;

    private SyslogMessageProcessor messageProcessor = null;

    /**
     * Indicator that syslog wrapper has been shutdown
     */
    private boolean shutingdown = false;
    /**
     * Create the syslog wrapper client around the given writer and set up
     * the message processor.
     * 
     * @param logWriter writer the packets are sent through
     * @param split separator between message fields
     * @param sendLocalTimestamp whether to send the local timestamp
     * @param sendLocalName whether to send the local host name
     */
    public Syslog(SyslogWriter logWriter, String split, boolean sendLocalTimestamp, boolean sendLocalName) {
        // The given writer is held as is, and shutdown() later shuts it down. The factory never
        // passes null.
        this.logWriter = logWriter;
        messageProcessor = new SyslogMessageProcessor(sendLocalTimestamp, sendLocalName, split);
    }

    /**
     * Use to implement business rules that identified if the devices should be
     * alerted Defined by priority : 1
     * 
     * @param message Message to be sent
     */
    public void alert(String message) {
        // These wrappers pass standard syslog severities, from 0 for emergency through 7 for
        // debug.
        log(1, message);
    }

    /**
     * Use to implement business rules that identified if the devices should be
     * critical Defined by priority : 2
     * 
     * @param message Message to be sent
     */
    public void critical(String message) {
        log(2, message);
    }

    /**
     * Use to implement business rules that identified if the devices should be
     * debugged Defined by priority : 7
     * 
     * @param message Message to be sent
     */
    public void debug(String message) {
        log(7, message);
    }

    /**
     * Use to implement business rules that identified if the devices should be
     * emerged Defined by priority : 0
     * 
     * @param message Message to be sent
     */
    public void emergency(String message) {
        log(0, message);
    }

    /**
     * Use to implement business rules that identified if the devices should be
     * error Defined by priority : 3
     * 
     * @param message Message to be sent
     */
    public void error(String message) {
        log(3, message);
    }

    /**
     * 获取SyslogWriter对象
     * 
     * @return SyslogWriter对象
     */
    public SyslogWriter getSyslogWriter() {
        return logWriter;
    }

    /**
     * Use to implement business rules that identified if the devices should be
     * informed Defined by priority : 6
     * 
     * @param message Message to be sent
     */
    public void info(String message) {
        log(6, message);
    }

    /**
     * Returns if the client is shutdown or not
     * 
     * @return return true if syslog has been shutdown
     */
    public boolean isShutdown() {
        return this.shutingdown;
    }

    /**
     * Logs the message sending to the syslog.
     * 
     * @param message Message to be logged
     * @param level Syslog level to be set. Refer to syslog levels
     */
    public void log(int level, String message) {
        // There is no shutdown check here, so calls made after shutdown() still reach the writer.
        try {
            // Facility is always 5, and level is not range-checked. Under the syslog priority rule
            // facility*8+severity, error() would give 5*8+3 = 43.
            byte[] msg = getSyslogMessageProcessor().createPacketData(message, 5, level,
                    getSyslogWriter().getCharset());
            getSyslogWriter().write(msg);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("error occur when create packet data", e);
        }
    }

    /**
     * Use to implement business rules that identified if the devices should be
     * noticed Defined by priority : 5
     * 
     * @param message Message to be sent
     */
    public void notice(String message) {
        log(5, message);
    }

    /**
     * 
     * Performs shutdown tasks
     * <p/>
     * 
     * Only the first call has an effect; it shuts down the syslogWriter.
     * 
     * 
     * @see SyslogWriter#shutdown()
     */
    public void shutdown() {
        // Repeat calls return early, so the writer is shut down at most once.
        if (this.shutingdown) {
            return;
        }

        this.shutingdown = true;

        // A null writer is tolerated here, though log() would fail on it.
        if (null != logWriter) {
            logWriter.shutdown();
        }

    }

    /**
     * Use to implement business rules that identified if the devices should be
     * given a warning Defined by priority : 4
     * 
     * @param message Message to be sent
     */
    public void warn(String message) {
        log(4, message);
    }

    private SyslogMessageProcessor getSyslogMessageProcessor() {
        return messageProcessor;
    }
}
