/*
 * Alarm holding a remaining-time figure on the template, with the copy adding the expiration time
 * that getParameter reports. Its key is the alarm ID alone, so host and service do not tell
 * instances apart.
 */
package pw.jalvaro.common.alarm.common;

import pw.jalvaro.common.alarm.Alarm;

public class LicenseOvertimeAlarm extends Alarm
{
    private static final long serialVersionUID = 7106395728272879916L;
    
    /**
     * 到期日期
     */
    private String expirationTime;
    
    /**
     * 剩余时间
     */
    private int obligateDate;
    
    public LicenseOvertimeAlarm(String alarmID, int alarmType, int alarmLevel, String serviceName, int obligateDate)
    {
        super(alarmID, alarmType, alarmLevel, serviceName);
        this.obligateDate = obligateDate;
    }
    
    /**
     * Copies identity and obligateDate from the template. expirationTime stays null on alarms from
     * the first constructor until setExpirationTime is called, and getParameter then returns null.
     */
    public LicenseOvertimeAlarm(LicenseOvertimeAlarm alarm, String expirationTime)
    {
        this(alarm.getAlarmID(), alarm.getAlarmType(), alarm.getAlarmLevel(), alarm.getServiceName(),
            alarm.getObligateDate());
        this.expirationTime = expirationTime;
    }
    
    @Override
    public String getKey()
    {
        return getAlarmID();
    }
    
    @Override
    public String getParameter()
    {
        return expirationTime;
    }
    
    public String getExpirationTime()
    {
        return expirationTime;
    }
    
    public void setExpirationTime(String expirationTime)
    {
        this.expirationTime = expirationTime;
    }
    
    public int getObligateDate()
    {
        return obligateDate;
    }
    
    public void setObligateDate(int obligateDate)
    {
        this.obligateDate = obligateDate;
    }
    
}
