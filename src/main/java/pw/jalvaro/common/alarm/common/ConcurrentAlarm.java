/*
 * Alarm that carries a measured process count and its configured limit, built by copying the ID,
 * type, level and service name of a template alarm. getKey identifies it by alarm ID, host and
 * service, and getParameter reports host, service, count and limit as one comma-separated text.
 */
package pw.jalvaro.common.alarm.common;

import pw.jalvaro.common.alarm.Alarm;

public class ConcurrentAlarm extends Alarm
{
    /**
     * 配置的线程阀值
     */
    private int threshold;
    
    /**
     * 当前进程数
     */
    private int concurrent;
    
    private static final long serialVersionUID = 7106395728272879916L;
    
    public ConcurrentAlarm(String alarmID, int alarmType, int alarmLevel, String serviceName)
    {
        super(alarmID, alarmType, alarmLevel, serviceName);
    }
    
    /**
     * Copies the template's identity through the four-argument constructor, then adds the count
     * and limit for this occurrence.
     */
    public ConcurrentAlarm(ConcurrentAlarm alarm, int threshold, int concurrent)
    {
        this(alarm.getAlarmID(), alarm.getAlarmType(), alarm.getAlarmLevel(), alarm.getServiceName());
        this.threshold = threshold;
        this.concurrent = concurrent;
    }
    
    @Override
    public String getKey()
    {
        // Parts are joined with no separator, so ID "A1", host "h1" and service "svc" give
        // "A1h1svc".
        StringBuilder sb =
            new StringBuilder(String.valueOf(getAlarmID())).append(getHostName()).append(getServiceName());
        return sb.toString();
    }
    
    @Override
    public String getParameter()
    {
        // Count comes before limit: host "h1", service "svc" and 120 processes against 100 give
        // "h1,svc,120,100".
        StringBuilder sb =
            new StringBuilder(getHostName()).append(",").append(getServiceName()).append(",").append(getConcurrent())
                .append(",").append(getThreshold());
        return sb.toString();
    }
    
    public int getThreshold()
    {
        return threshold;
    }
    
    public void setThreshold(int threshold)
    {
        this.threshold = threshold;
    }
    
    public int getConcurrent()
    {
        return concurrent;
    }
    
    public void setConcurrent(int concurrent)
    {
        this.concurrent = concurrent;
    }
    
}
