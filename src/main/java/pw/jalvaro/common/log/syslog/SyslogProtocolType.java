package pw.jalvaro.common.log.syslog;

/**
 * Transport choices for sending syslog packets.
 */
public enum SyslogProtocolType {


    TCP,
    UDP;

}
