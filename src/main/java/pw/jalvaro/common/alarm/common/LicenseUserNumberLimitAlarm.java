/*
 * Alarm comparing the current user count with the maximum, keyed by alarm ID alone. A template
 * holds identity and a float threshold, and the copy constructor makes an occurrence with int
 * counts that getParameter joins with a comma.
 */
package pw.jalvaro.common.alarm.common;

import pw.jalvaro.common.alarm.Alarm;

public class LicenseUserNumberLimitAlarm extends Alarm
{
    private static final long serialVersionUID = 7106395728272879916L;
    private int currentUsers;
    private int maxUsers;
    private float threshold;
    
    public LicenseUserNumberLimitAlarm(String alarmID, int alarmType, int alarmLevel, String serviceName, float threshold)
    {
        super(alarmID, alarmType, alarmLevel, serviceName);
        this.threshold = threshold;
    }
    
    /**
     * Reuses the template's threshold through the five-argument constructor and sets the counts
     * afterwards; on the template itself both counts stay zero.
     */
    public LicenseUserNumberLimitAlarm(LicenseUserNumberLimitAlarm alarm, int currentUsers, int maxUsers)
    {
        this(alarm.getAlarmID(), alarm.getAlarmType(), alarm.getAlarmLevel(), alarm.getServiceName(),
            alarm.getThreshold());
        this.currentUsers = currentUsers;
        this.maxUsers = maxUsers;
    }
    
    @Override
    public String getKey()
    {
        return getAlarmID();
    }
    
    @Override
    public String getParameter()
    {
        // 180 users of a 200-user maximum gives "180,200", and the threshold is not part of the
        // text.
        StringBuilder sb = new StringBuilder(String.valueOf(getCurrentUsers())).append(",").append(getMaxUsers());
        return sb.toString();
    }
    
    public int getCurrentUsers()
    {
        return currentUsers;
    }
    
    public void setCurrentUsers(int currentUsers)
    {
        this.currentUsers = currentUsers;
    }
    
    public int getMaxUsers()
    {
        return maxUsers;
    }
    
    public void setMaxUsers(int maxUsers)
    {
        this.maxUsers = maxUsers;
    }
    
    public float getThreshold()
    {
        return threshold;
    }
    
    public void setThreshold(float threshold)
    {
        this.threshold = threshold;
    }
    
}
