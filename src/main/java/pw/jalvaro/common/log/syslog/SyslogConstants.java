package pw.jalvaro.common.log.syslog;

import java.io.Serializable;

/**
 * Syslog协议常量(RFC 3164); Syslog writes its facility and level codes itself.
 */
public interface SyslogConstants extends Serializable {
}
