/*
 * Integer codes written into a report's alarm type field; sendRecoverAlarm sets RECOVER and the
 * data source alarm uses ERROR.
 */
package pw.jalvaro.common.alarm;

public interface AlarmType {

    // 产生故障类型的告警
    public static final int ERROR = 0;

    // 处理事件类型的告警
    public static final int EVENT = 1;

    // 恢复告警
    public static final int RECOVER = 2;

    // 记录日志类型的告警
    public static final int LOG = 3;

    // 产生运行时事件类型的告警
    public static final int RUNTIME = 4;

}
