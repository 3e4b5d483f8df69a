/*
 * Alarm comparing the current team count with the maximum. A template carries identity and a float
 * threshold. Each occurrence is copied from it with both counts added, keyed by alarm ID alone and
 * reported as those two counts.
 */
package pw.jalvaro.common.alarm.common;

import pw.jalvaro.common.alarm.Alarm;

public class LicenseTeamNumberLimitAlarm extends Alarm
{
    private static final long serialVersionUID = 7106395728272879916L;
    private long currentTeams;
    private long maxTeams;
    private float threshold;
    
    public LicenseTeamNumberLimitAlarm(String alarmID, int alarmType, int alarmLevel, String serviceName, float threshold)
    {
        super(alarmID, alarmType, alarmLevel, serviceName);
        this.threshold = threshold;
    }
    
    /**
     * Threshold comes from the template through the five-argument constructor, so only the counts
     * are passed here.
     */
    public LicenseTeamNumberLimitAlarm(LicenseTeamNumberLimitAlarm alarm, long currentTeams, long maxTeams)
    {
        this(alarm.getAlarmID(), alarm.getAlarmType(), alarm.getAlarmLevel(), alarm.getServiceName(),
            alarm.getThreshold());
        this.currentTeams = currentTeams;
        this.maxTeams = maxTeams;
    }
    
    @Override
    public String getKey()
    {
        return getAlarmID();
    }
    
    @Override
    public String getParameter()
    {
        // Only the counts appear, current first: 45 teams of 50 gives "45,50", and the threshold
        // is left out.
        StringBuilder sb = new StringBuilder(String.valueOf(getCurrentTeams())).append(",").append(getMaxTeams());
        return sb.toString();
    }
    
    public long getCurrentTeams()
    {
        return currentTeams;
    }
    
    public void setCurrentTeams(long currentTeams)
    {
        this.currentTeams = currentTeams;
    }
    
    public long getMaxTeams()
    {
        return maxTeams;
    }
    
    public void setMaxTeams(long maxTeams)
    {
        this.maxTeams = maxTeams;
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
