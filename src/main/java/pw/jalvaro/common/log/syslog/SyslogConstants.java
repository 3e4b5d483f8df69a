package pw.jalvaro.common.log.syslog;

import java.io.Serializable;

/**
 * Syslog协议常量(RFC 3164)。
 * 
 */
public interface SyslogConstants extends Serializable {

    /**
     * Syslog服务器默认端口
     */
    int DEFAULT_PORT = 514;

    /**
     * 日志来源: syslogd自身产生的消息, Syslog.log发送的facility
     */
    int FACILITY_SYSLOG = 5;

    /**
     * 日志级别: 系统不可用
     */
    int LEVEL_EMERGENCY = 0;

    /**
     * 日志级别: 必须立即处理
     */
    int LEVEL_ALERT = 1;

    /**
     * 日志级别: 严重
     */
    int LEVEL_CRITICAL = 2;

    /**
     * 日志级别: 错误
     */
    int LEVEL_ERROR = 3;

    /**
     * 日志级别: 警告
     */
    int LEVEL_WARN = 4;

    /**
     * 日志级别: 正常但值得注意
     */
    int LEVEL_NOTICE = 5;

    /**
     * 日志级别: 信息
     */
    int LEVEL_INFO = 6;

    /**
     * 日志级别: 调试
     */
    int LEVEL_DEBUG = 7;
}
