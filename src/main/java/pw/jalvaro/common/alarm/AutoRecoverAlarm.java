/*
 * Adds to Alarm the recovery cycle, which is fixed at construction, and the time the alarm was
 * last raised, which stays 0 until first set.
 */
package pw.jalvaro.common.alarm;

/**
 * An alarm that AutoRecoverTask recovers by itself once it has not been raised again for one
 * alarm cycle.
 */
public abstract class AutoRecoverAlarm extends Alarm {

    private static final long serialVersionUID = 6151760208842950271L;

    // 告警周期，单位毫秒：超过该时长未再次告警则自动恢复
    private final long alarmCycle;

    // 最近一次告警时间，毫秒
    private volatile long lastAlarmTime;

    public AutoRecoverAlarm(String alarmID, int alarmType, int alarmLevel, String serviceName,
            long alarmCycle) {
        super(alarmID, alarmType, alarmLevel, serviceName);
        this.alarmCycle = alarmCycle;
    }

    public long getAlarmCycle() {
        return alarmCycle;
    }

    public long getLastAlarmTime() {
        return lastAlarmTime;
    }

    /**
     * The field is volatile, so a time written by one thread is seen at once by another thread
     * reading getLastAlarmTime.
     */
    public void setLastAlarmTime(long lastAlarmTime) {
        this.lastAlarmTime = lastAlarmTime;
    }
}
