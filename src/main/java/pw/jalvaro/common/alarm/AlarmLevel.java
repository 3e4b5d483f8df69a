/*
 * Severity numbers for alarms; only these four values are defined, not a contiguous range.
 */
package pw.jalvaro.common.alarm;

public interface AlarmLevel {

    // 提示告警
    public static final int PROMPT = 2;

    // 次要告警
    public static final int WARN = 3;

    // 重要告警
    public static final int IMPORTANT = 5;

    // 紧急告警
    public static final int URGENT = 6;
}
