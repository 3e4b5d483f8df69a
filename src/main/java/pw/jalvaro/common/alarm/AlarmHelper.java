/*
 * Sends alarms to a remote alarm service and suppresses repeats by remembering each reported alarm
 * under its key. sendAlarm checks that record, fills the report and sends it through a fresh
 * AlarmServiceClient, then records it. sendRecoverAlarm reports a recovery for the recorded
 * instance and forgets it, so a later sendAlarm with that key is sent again. The record lives in
 * the CacheClient when caching is on. Otherwise, or when a cache call throws, it lives in a static
 * map shared by every instance in the JVM. Alarm objects are looked up as Spring beans.
 */
package pw.jalvaro.common.alarm;

import com.huawei.sharedrive.thrift.alarm.AlarmAffairReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import pw.jalvaro.common.cache.CacheClient;

/**
 * <p>
 * 上报工具类.<br>
 * <br>
 */
public class AlarmHelper implements ApplicationContextAware {

    // 已经发送过的告警
    private static final Map<String, Alarm> BEEN_SEND_ALARMS =
            Collections.synchronizedMap(new HashMap<String, Alarm>(1));

    private static final Logger LOGGER = LoggerFactory
            .getLogger(AlarmHelper.class);

    // default set alarm feature is on
    private boolean supportAlarm = true;

    private String ismIp;

    private int ismPort = 10700;

    private ApplicationContext context = null;

    private CacheClient cacheClient;

    private boolean cacheSupported;

    // 需要自动恢复告警的列表，初始化时会对该列表内的告警执行恢复
    private List<Alarm> recoverAbleAlarms = new ArrayList<Alarm>(1);

    @PostConstruct
    public void init() {
        // Runs once after injection and sends every listed alarm as a recovery. This happens
        // whether or not it was reported in this process, since sendRecoverAlarm does not need a
        // recorded instance.
        if (isSupportAlarm()) {
            for (Alarm alarm : recoverAbleAlarms) {
                sendRecoverAlarm(alarm);
            }
        }
    }

    public void sendRecoverAlarm(Alarm alarm) {
        if (!isSupportAlarm() || null == alarm) {
            return;
        } else {
            // 优先使用缓存中已上报的告警
            Alarm tmp = getFromCache(alarm);
            if (null != tmp) {
                // The recorded instance is the one whose report was sent, so the recovery carries
                // its fields rather than the argument's.
                alarm = tmp;
            }
            alarm.getAlarmReport().setM_iAlarmType(AlarmType.RECOVER);
            alarm.getAlarmReport().setM_strParamterValue(alarm.getParameter());
            // Restore time is whole seconds, truncated: 5,999 ms becomes 5 s.
            alarm.getAlarmReport().setM_lRestoreTime(
                    TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
            LOGGER.debug("Send Recover Alarm: [ " + alarm.toString() + " ]");
            try {
                reportAlarm(alarm.getAlarmReport());
            } catch (Exception e) {
                LOGGER.warn("Send Recover Alarm Failed.", e);
            }
            // The record is dropped even when reporting failed, so the next sendAlarm for this key
            // is reported again.
            deleteFromCache(alarm);
        }
    }

    /**
     * Auto-recover alarms are registered before the duplicate check, so every repeat refreshes
     * their last alarm time even when nothing is re-sent. Sends wait for each other, so the same
     * alarm from two threads is reported once.
     */
    public synchronized void sendAlarm(Alarm alarm) {
        if (!isSupportAlarm() || null == alarm) {
            return;
        } else {
            // 登记需要自动恢复的告警
            if (alarm instanceof AutoRecoverAlarm) {
                AutoRecoverTask.addTask((AutoRecoverAlarm) alarm);
            }
            // 为了防止重复上报告警
            Alarm oldAlarm = getFromCache(alarm);
            if (null != oldAlarm) {
                LOGGER.warn("cache no null no send alarm: [ " + alarm.toString() + " ]");
                // Re-saving the recorded instance keeps it in whichever store is now active; the
                // argument's newer values are neither stored nor sent.
                saveToCache(oldAlarm);
                return;
            }
            // A recovery of this alarm may have changed its report's type and restore time.
            alarm.getAlarmReport().setM_iAlarmType(alarm.getAlarmType());
            alarm.getAlarmReport().setM_lRestoreTime(0);
            alarm.getAlarmReport().setM_strParamterValue(alarm.getParameter());
            try {
                LOGGER.warn("Send New Alarm: [ " + alarm.toString() + " ]");
                reportAlarm(alarm.getAlarmReport());
                // Recorded only after reportAlarm returns, but AlarmServiceClient logs Thrift
                // failures instead of throwing, so a report the server rejected or never received
                // still counts as sent.
                saveToCache(alarm);
            } catch (Exception e) {
                LOGGER.warn("Send Alarm Failed.", e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <E> E findAlarm(String name) {
        if (null == getContext()) {
            return null;
        }
        return (E) context.getBean(name);
    }

    @SuppressWarnings("unchecked")
    public <E> Map<String, E> findAlarms(Class<? extends E> clazz) {
        if (null == getContext()) {
            return null;
        }
        return (Map<String, E>) getContext().getBeansOfType(clazz);
    }

    @Override
    public void setApplicationContext(ApplicationContext context)
            throws BeansException {
        this.context = context;
    }

    private ApplicationContext getContext() {
        return context;
    }

    public boolean isSupportAlarm() {
        return supportAlarm;
    }

    public void setSupportAlarm(boolean supportAlarm) {
        this.supportAlarm = supportAlarm;
    }

    public String getIsmIp() {
        return ismIp;
    }

    public void setIsmIp(String ismIp) {
        this.ismIp = ismIp;
    }

    public int getIsmPort() {
        return ismPort;
    }

    public void setIsmPort(int ismPort) {
        this.ismPort = ismPort;
    }

    public List<Alarm> getRecoverAbleAlarms() {
        return recoverAbleAlarms;
    }

    public void setRecoverAbleAlarms(List<Alarm> recoverAbleAlarms) {
        this.recoverAbleAlarms = recoverAbleAlarms;
    }

    public CacheClient getCacheClient() {
        return cacheClient;
    }

    public void setCacheClient(CacheClient cacheClient) {
        this.cacheClient = cacheClient;
    }

    public boolean isCacheSupported() {
        return cacheSupported;
    }

    public void setCacheSupported(boolean cacheSupported) {
        this.cacheSupported = cacheSupported;
    }

    private void reportAlarm(AlarmAffairReport alarmReport) throws TException {
        if (null == alarmReport) {
            LOGGER.warn("alarm is null.");
            return;
        }
        alarmReport.setM_lTime(TimeUnit.MILLISECONDS.toSeconds(System
                .currentTimeMillis()));
        AlarmServiceClient client = new AlarmServiceClient(getIsmIp(),getIsmPort());
        client.setAlarmAffairReport(alarmReport);
        client.report();
    }

    private void saveToCache(Alarm alarm) {
        if (cacheSupported) {
            try {
                // Stored without expiry, so the record stays until a recovery deletes it.
                cacheClient.setCacheNoExpire(alarm.getKey(), alarm);
                return;
            } catch (Exception e) {
                // On failure the alarm falls through to the static map, so duplicate suppression
                // still works within this JVM.
                LOGGER.warn("Save To Cache Failed.", e);
            }
        }
        BEEN_SEND_ALARMS.put(alarm.getKey(), alarm);
    }

    private Alarm getFromCache(Alarm alarm) {
        if (cacheSupported) {
            try {
                // A null from the cache is returned as is; the static map is consulted only when
                // the cache call throws or caching is off.
                return (Alarm) cacheClient.getCache(alarm.getKey());
            } catch (Exception e) {
                LOGGER.warn("Get From Cache Failed.", e);
            }
        }
        return BEEN_SEND_ALARMS.get(alarm.getKey());
    }

    private void deleteFromCache(Alarm alarm) {
        if (cacheSupported) {
            try {
                cacheClient.deleteCache(alarm.getKey());
            } catch (Exception e) {
                LOGGER.warn("Delete From Cache Failed.", e);
            }
        }
        // The map entry is removed in every case, covering alarms saved there after an earlier
        // cache failure.
        BEEN_SEND_ALARMS.remove(alarm.getKey());
    }

}
