/*
 * Mutable, serializable description of one job, identified by model and jobName. It carries what
 * is needed to run the job: the bean or class that does the work, its parameter, its type and
 * current state, how many execution records to keep and which fields may be changed. The
 * changeable fields are held only as the string built by JobDefinitionProperty, so both setters
 * for them write the same field and the later call wins.
 */
package pw.jalvaro.common.job;

import java.io.Serializable;

/**
 * 任务定义。由model和jobName确定一个任务，Quartz和Daemon两种任务定义在此基础上扩展。
 */
public class JobDefinition implements Serializable
{
    private static final long serialVersionUID = 4817596602163880713L;
    
    /**
     * 未指定时保留的执行记录数量
     */
    private static final int DEFAULT_RECORD_NUMBER = 100;
    
    /** 模块名称 */
    private String model;
    
    /** 任务名 */
    private String jobName;
    
    /** 任务描述 */
    private String description;
    
    /** 执行任务的Bean名称，或JobTask的类全名 */
    private String beanName;
    
    /** 参数 */
    private String parameter;
    
    /** 运行状态 */
    private JobState state;
    
    /** 任务类型 */
    private JobType jobType;
    
    /** 保留及列出的执行记录数量 */
    private int recordNumber = DEFAULT_RECORD_NUMBER;
    
    /** 是否可以暂停 */
    private boolean pauseAble;
    
    /**
     * 可修改的字段，为JobDefinitionProperty.parseToPropertyNames的结果，如"n,c,"
     */
    private String changeAblePropertyNames;
    
    /**
     * No-argument form for bean and mapping frameworks; model and jobName stay null until they are
     * set.
     */
    public JobDefinition()
    {
    }
    
    public JobDefinition(String model, String jobName)
    {
        this.model = model;
        this.jobName = jobName;
    }
    
    public String getModel()
    {
        return model;
    }
    
    public void setModel(String model)
    {
        this.model = model;
    }
    
    public String getJobName()
    {
        return jobName;
    }
    
    public void setJobName(String jobName)
    {
        this.jobName = jobName;
    }
    
    public String getDescription()
    {
        return description;
    }
    
    public void setDescription(String description)
    {
        this.description = description;
    }
    
    public String getBeanName()
    {
        return beanName;
    }
    
    public void setBeanName(String beanName)
    {
        this.beanName = beanName;
    }
    
    public String getParameter()
    {
        return parameter;
    }
    
    public void setParameter(String parameter)
    {
        this.parameter = parameter;
    }
    
    public JobState getState()
    {
        return state;
    }
    
    public void setState(JobState state)
    {
        this.state = state;
    }
    
    public JobType getJobType()
    {
        return jobType;
    }
    
    public void setJobType(JobType jobType)
    {
        this.jobType = jobType;
    }
    
    public int getRecordNumber()
    {
        return recordNumber;
    }
    
    /**
     * No bounds are checked; the default of 100 remains only when this setter is never called.
     */
    public void setRecordNumber(int recordNumber)
    {
        this.recordNumber = recordNumber;
    }
    
    public boolean isPauseAble()
    {
        return pauseAble;
    }
    
    /**
     * Defaults to false, so a job cannot be paused unless this is set.
     */
    public void setPauseAble(boolean pauseAble)
    {
        this.pauseAble = pauseAble;
    }
    
    /**
     * 获取可修改字段的字符串表达式
     * 
     * @return 以逗号隔开的属性名称
     * @see JobDefinitionProperty#parseToProperties(String)
     */
    public String getChangeAblePropertyNames()
    {
        return changeAblePropertyNames;
    }
    
    /**
     * Stores the text as given, with no parsing, so it must already be in the form that
     * parseToPropertyNames produces.
     */
    public void setChangeAblePropertyNames(String changeAblePropertyNames)
    {
        this.changeAblePropertyNames = changeAblePropertyNames;
    }
    
    /**
     * 设置可修改的字段
     * 
     * @param properties 字段列表，null时为空
     */
    public void setChangeAbleProperties(JobDefinitionProperty[] properties)
    {
        // Replaces any names set earlier through setChangeAblePropertyNames.
        this.changeAblePropertyNames = JobDefinitionProperty.parseToPropertyNames(properties);
    }
}
