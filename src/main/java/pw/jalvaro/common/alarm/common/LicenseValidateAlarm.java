/*
 * Alarm carrying nothing beyond ID, type, level and service name: its key is the alarm ID, its
 * parameter is empty, and the copy constructor rebuilds it from those four values.
 */
package pw.jalvaro.common.alarm.common;

import pw.jalvaro.common.alarm.Alarm;

public class LicenseValidateAlarm extends Alarm
{
    private static final long serialVersionUID = -3420060816037014948L;
    
    public LicenseValidateAlarm(String alarmID, int alarmType, int alarmLevel, String serviceName)
    {
        super(alarmID, alarmType, alarmLevel, serviceName);
    }
    
    public LicenseValidateAlarm(LicenseValidateAlarm alarm)
    {
        this(alarm.getAlarmID(), alarm.getAlarmType(), alarm.getAlarmLevel(), alarm.getServiceName());
    }
    
    @Override
    public String getKey()
    {
        return getAlarmID();
    }
    
    @Override
    public String getParameter()
    {
        return "";
    }
    
}
