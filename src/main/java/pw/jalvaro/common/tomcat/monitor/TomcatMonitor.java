/*
 * Scheduled job that reads one integer attribute over JMX, writes it to the job record and raises
 * or clears an alarm. The objectName, attribute, alarm, alarmHelper, threshold and retrieval
 * values come in through setters and must be set before doTask runs. The job acts only when the
 * configured alarm is a ConcurrentAlarm. Values above threshold send an alarm, values at or below
 * retrieval send a recovery, and values between the two send nothing.
 */
package pw.jalvaro.common.tomcat.monitor;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ReflectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.alarm.Alarm;
import pw.jalvaro.common.alarm.AlarmHelper;
import pw.jalvaro.common.alarm.common.ConcurrentAlarm;
import pw.jalvaro.common.job.JobExecuteContext;
import pw.jalvaro.common.job.JobExecuteRecord;
import pw.jalvaro.common.job.quartz.QuartzJobTask;

/**
 * Tomcat运行参数监控
 */
public class TomcatMonitor extends QuartzJobTask
{
    private static final Logger LOGGER = LoggerFactory.getLogger(TomcatMonitor.class);
    
    /**
     * Strict upper limit: only a value greater than this triggers an alarm.
     */
    private int threshold;
    
    /**
     * Recovery level: a value less than or equal to this sends a recover alarm, unless it is also
     * above threshold.
     */
    private int retrieval;
    
    private Alarm alarm;
    
    private AlarmHelper alarmHelper;
    
    /**
     * Each task owns its own reader, so the MBeanServer lookup is cached per task instance.
     */
    private JMXReader jmxReader = new JMXReader();
    
    private String objectName;
    
    private String attribute;
    
    @Override
    public void doTask(JobExecuteContext context, JobExecuteRecord record)
    {
        // A null or other alarm type also stops here, before the record is touched, so that run
        // records neither success nor failure.
        if (!(alarm instanceof ConcurrentAlarm))
        {
            return;
        }
        
        int concurrent = 0;
        try
        {
            // Any exception while reading the value, including the cast inside getCurrentValue,
            // marks the run failed and skips all alarm logic.
            concurrent = getCurrentValue();
        }
        catch (Exception e)
        {
            LOGGER.warn("get current value failed.", e);
            record.setSuccess(false);
            record.setOutput("get current value failed");
            return;
        }
        
        record.setSuccess(true);
        record.setOutput("concurrent: " + concurrent);
        
        LOGGER.info("current concurrent is [ " + concurrent + " ]");
        
        // Builds the alarm from the configured template plus the threshold and the current value.
        // It is created before the comparison, so both branches send the same object.
        Alarm newAlarm = new ConcurrentAlarm((ConcurrentAlarm)alarm, getThreshold(), concurrent);
        
        // Example with threshold 200 and retrieval 150: a value of 210 sends an alarm, 180 sends
        // nothing, and 150 sends a recovery.
        if (concurrent > getThreshold())
        {
            alarmHelper.sendAlarm(newAlarm);
        }
        else if (concurrent <= getRetrieval())
        {
            alarmHelper.sendRecoverAlarm(newAlarm);
        }
    }
    
    public int getCurrentValue() throws MalformedObjectNameException, AttributeNotFoundException, InstanceNotFoundException,
        MBeanException, ReflectionException
    {
        Object value = jmxReader.getAttribute(getObjectName(), getAttribute());
        
        // The attribute must hold an Integer; the value is unboxed to int.
        return (Integer)value;
        
    }
    
    public int getThreshold()
    {
        return threshold;
    }
    
    public void setThreshold(int threshold)
    {
        this.threshold = threshold;
    }
    
    public int getRetrieval()
    {
        return retrieval;
    }
    
    public void setRetrieval(int retrieval)
    {
        this.retrieval = retrieval;
    }
    
    public Alarm getAlarm()
    {
        return alarm;
    }
    
    public void setAlarm(Alarm alarm)
    {
        this.alarm = alarm;
    }
    
    public AlarmHelper getAlarmHelper()
    {
        return alarmHelper;
    }
    
    public void setAlarmHelper(AlarmHelper alarmHelper)
    {
        this.alarmHelper = alarmHelper;
    }
    
    public String getObjectName()
    {
        return objectName;
    }
    
    public void setObjectName(String objectName)
    {
        this.objectName = objectName;
    }
    
    public String getAttribute()
    {
        return attribute;
    }
    
    public void setAttribute(String attribute)
    {
        this.attribute = attribute;
    }
    
}
