/*
 * Holds the fixed identity of one alarm plus a mutable type, and builds from them the report sent
 * to the alarm server. The identity is the id, the level, the service and the host name looked up
 * at construction. The report is made lazily on first request and then kept. getAlarmReport and
 * setAlarmType share the instance lock, so a type change always reaches a report that is already
 * built. Subclasses supply getKey and getParameter; the parameter is copied into the report only
 * once, when the report is built.
 */
package pw.jalvaro.common.alarm;

import com.huawei.sharedrive.thrift.alarm.AlarmAffairReport;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An alarm this host reports to the alarm server. Subclasses give the key that tells one alarm
 * instance from another and the parameter text sent with it.
 */
public abstract class Alarm implements Serializable {

    private static final long serialVersionUID = -2305874421361247513L;

    private static final Logger LOGGER = LoggerFactory.getLogger(Alarm.class);

    private final String alarmID;

    private int alarmType;

    private final int alarmLevel;

    private final String serviceName;

    // 本机主机名，取不到时为null
    private final String hostName;

    // 上报给告警服务器的报文，首次取用时生成
    private AlarmAffairReport alarmReport;

    public Alarm(String alarmID, int alarmType, int alarmLevel, String serviceName) {
        this.alarmID = alarmID;
        this.alarmType = alarmType;
        this.alarmLevel = alarmLevel;
        this.serviceName = serviceName;
        // Runs on every construction; a failed lookup is logged and stored as null, and that null
        // then goes into the report as it is.
        this.hostName = lookUpHostName();
    }

    /**
     * Identifies this alarm instance; alarms with the same key are sent and recovered once.
     */
    public abstract String getKey();

    /**
     * The parameter text reported with the alarm.
     */
    public abstract String getParameter();

    public String getAlarmID() {
        return alarmID;
    }

    public int getAlarmType() {
        return alarmType;
    }

    /**
     * Also sets the type on the stored report, so the next send carries it.
     */
    public synchronized void setAlarmType(int alarmType) {
        this.alarmType = alarmType;
        // Before the first getAlarmReport there is no report yet; the new type is picked up when
        // the report is built.
        if (null != alarmReport) {
            alarmReport.setM_iAlarmType(alarmType);
        }
    }

    public int getAlarmLevel() {
        return alarmLevel;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * The host name of the machine that created this alarm, or null if it could not be found.
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * Returns the same report on every call. It is built on the first call from this alarm's id,
     * type, level, service, host and parameter, stamped with the current time in seconds; callers
     * then change it in place before each send.
     */
    public synchronized AlarmAffairReport getAlarmReport() {
        if (null == alarmReport) {
            AlarmAffairReport report = new AlarmAffairReport();
            report.setM_strAlarmID(alarmID);
            report.setM_iAlarmType(alarmType);
            report.setM_iAlarmLevel(alarmLevel);
            report.setM_strServiceName(serviceName);
            report.setM_strHostName(hostName);
            report.setM_strParamterValue(getParameter());
            // Whole seconds, truncated: 12345678 ms becomes 12345.
            report.setM_lTime(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
            alarmReport = report;
        }
        return alarmReport;
    }

    @Override
    public String toString() {
        // Calls getParameter on each use, so it can show a newer parameter than the one frozen in
        // the report.
        return getClass().getSimpleName() + " [alarmID=" + alarmID + ", alarmType=" + alarmType
                + ", alarmLevel=" + alarmLevel + ", serviceName=" + serviceName + ", hostName="
                + hostName + ", parameter=" + getParameter() + "]";
    }

    private static String lookUpHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            LOGGER.warn("Can not get host name.", e);
            return null;
        }
    }
}
