/*
 * Alarm built on AutoRecoverAlarm that passes its alarm cycle through, is keyed by alarm ID, host
 * and service, and reports host and service as its parameter.
 */
package pw.jalvaro.common.alarm.common;

import org.apache.commons.lang3.StringUtils;

import pw.jalvaro.common.alarm.AutoRecoverAlarm;

public class DBExhaustAlarm extends AutoRecoverAlarm
{
    private static final long serialVersionUID = 3151254933367968597L;

    public DBExhaustAlarm(String alarmID, int alarmType, int alarmLevel, String serviceName, long alarmCycle)
    {
        super(alarmID, alarmType, alarmLevel, serviceName, alarmCycle);
    }

    @Override
    public String getKey()
    {
        StringBuilder sb =
            new StringBuilder(String.valueOf(getAlarmID())).append(getHostName()).append(getServiceName());
        return sb.toString();
    }

    @Override
    public String getParameter()
    {
        // trimToEmpty turns a null or padded name into trimmed text, so a null host with service
        // "svc" gives ",svc".
        StringBuilder sb =
            new StringBuilder(StringUtils.trimToEmpty(getHostName())).append(",")
                .append(StringUtils.trimToEmpty(getServiceName()));
        return sb.toString();
    }

}
