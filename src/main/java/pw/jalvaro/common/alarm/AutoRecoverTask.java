/*
 * Scheduled job that sends recovery reports for auto-recover alarms that have not repeated for a
 * full cycle. AlarmHelper.sendAlarm registers each such alarm through addTask in a static map
 * keyed by alarm key. Each doTask run, under the same lock, recovers and removes every entry whose
 * last alarm time is more than its cycle old.
 */
package pw.jalvaro.common.alarm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.job.JobExecuteContext;
import pw.jalvaro.common.job.JobExecuteRecord;
import pw.jalvaro.common.job.quartz.QuartzJobTask;
import pw.jalvaro.core.log.LoggerUtil;

public class AutoRecoverTask extends QuartzJobTask {

    private static final long serialVersionUID = 5582905493194898833L;

    // 防止同一个任务被执行多次
    private static final Map<String, AutoRecoverAlarm> BEEN_SEND_ALARMS =
            new HashMap<String, AutoRecoverAlarm>(1);

    private static final Object LOCK = new Object();

    private static final Logger LOGGER = LoggerFactory
            .getLogger(AutoRecoverTask.class);

    private AlarmHelper alarmHelper;

    public AlarmHelper getAlarmHelper() {
        return alarmHelper;
    }

    public void setAlarmHelper(AlarmHelper alarmHelper) {
        this.alarmHelper = alarmHelper;
    }

    public static void addTask(AutoRecoverAlarm alarm) {
        synchronized (LOCK) {
            if (null == BEEN_SEND_ALARMS.get(alarm.getKey())) {
                BEEN_SEND_ALARMS.put(alarm.getKey(), alarm);
            } else {
                // The stored instance is refreshed, not replaced, so it keeps the fields it was
                // first registered with.
                alarm = BEEN_SEND_ALARMS.get(alarm.getKey());
                alarm.setLastAlarmTime(System.currentTimeMillis());
            }            
        }
    }

    private boolean needRecover(AutoRecoverAlarm alarm) {
        // Strictly greater, in milliseconds: with the last alarm at 1,000 and a cycle of 60,000,
        // nothing happens at 61,000 and recovery happens at 61,001.
        if (System.currentTimeMillis()
                - alarm.getLastAlarmTime() > alarm.getAlarmCycle()) {
            return true;
        }
        return false;
    }

    private boolean recover(AutoRecoverAlarm alarm) {
        if (!needRecover(alarm)) {
            return false;
        }
        alarmHelper.sendRecoverAlarm(alarm);
        return true;
    }

    @Override
    public void doTask(JobExecuteContext context, JobExecuteRecord record) {
        LoggerUtil.regiestThreadLocalLog();
        try {
            synchronized (LOCK) {
                Iterator<AutoRecoverAlarm> alarms = BEEN_SEND_ALARMS.values()
                        .iterator();
                AutoRecoverAlarm alarm = null;
                while (alarms.hasNext()) {
                    alarm = alarms.next();
                    if (recover(alarm)) {
                        alarms.remove();
                        BEEN_SEND_ALARMS.remove(alarm.getKey());
                    }
                }
            }
        } catch (Exception e) {
            // A failure ends the sweep and marks this run failed with the exception's message;
            // entries not yet checked wait for the next run.
            LOGGER.warn("AutoRecoverTask Run Failed.", e);
            record.setSuccess(false);
            record.setOutput(e.getMessage());
        }
    }

}
