/*
 * Lists the JobDefinition properties by short codes, so a chosen subset can be stored as one
 * comma-separated string and rebuilt later. parseToPropertyNames joins enum values into that
 * string. parseToProperties splits it and maps each code back through parseToProperty.
 */
package pw.jalvaro.common.job;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 任务定义的字段名称
 * 由于JobDefinition是一个联系集合或不完整的对象。我们可以通过这个枚举定义来设置使用到JobDefiniton的那些字段。</br>
 */
public enum JobDefinitionProperty
{
    /**
     * 任务名
     */
    NAME("n"),
    
    /**
     * 任务描述
     */
    DESCRIPTION("d"),
    
    /**
     * 任务运行状态
     */
    STATE("s"),
    
    /**
     * Bean的名称
     */
    BEANNAME("bn"),
    
    /**
     * 参数
     */
    PARAMETER("p"),
    
    /**
     * 任务的类型，可以取值
     * {@link pw.jalvaro.common.job.model.JobModel}
     */
    JOBTYPE("jt"),
    
    /**
     * Cron表达式，这一项仅仅在任务类型为Cron时，_both_表达式为必填项 <br/>
     * 
     * @see pw.jalvaro.common.job.model.JobModel#JOB_CRON
     * @see pw.jalvaro.common.job.model.JobModel#JOB_CRON_THREAD
     */
    CRON("c"),
    
    /**
     * 日志记录数量，这一项仅仅在任务类型为Cron且线程数量>1时，_both_表达式为必填项。</br>
     * 或 任务类型为none时，因为记录执行结果的时候“执行情况汇总”需要使用到此值。</br>
     * 其它情况下为非必填项。<br/>
     * 
     * @see pw.jalvaro.common.job.model.JobModel#JOB_CRON
     * @see pw.jalvaro.common.job.model.JobModel#JOB_CRON_THREAD
     */
    RECORDNUMBER("rn"),
    
    /**
     * 线程数量，这一项仅仅在任务类型为Cron且线程数量>1时，此项为必填到。
     * 在其它情况下，此项为非必填项。<br/>
     * 
     * @see pw.jalvaro.common.job.model.JobModel#JOB_CRON_THREAD
     */
    THREADNUMBER("tn"),
    
    /**
     * 是否可以暂停
     */
    PAUSEABLE("pa");
    
    /** 之间的分隔符 */
    private static final String FIELD_SPLIT = ",";
    
    /**
     * Short code for the property. Codes must stay distinct, because parseToProperty returns the
     * first constant whose code matches.
     */
    private String propertyName;
    
    /**
     * 构造属性名称
     */
    private JobDefinitionProperty(String propertyName)
    {
        this.propertyName = propertyName;
    }
    
    /**
     * 获取值
     * 
     * @return 名称值
     */
    public String getPropertyName()
    {
        return propertyName;
    }
    
    /**
     * 将字段枚举的数组转化为字符串表达式
     * 
     * @param properties 属性列表
     * @return 转化后的字符串表达式
     */
    public static String parseToPropertyNames(JobDefinitionProperty[] properties)
    {
        // A null array gives an empty string. Otherwise every code is followed by a comma, so
        // {NAME, CRON} gives "n,c," with a trailing separator, and duplicates are kept.
        if (null == properties)
        {
            return "";
        }
        
        StringBuilder sb = new StringBuilder();
        
        for (JobDefinitionProperty property : properties)
        {
            sb.append(property.getPropertyName()).append(FIELD_SPLIT);
        }
        
        return sb.toString();
    }
    
    /**
     * 根据属性名称获取属性值.
     * 
     * @param propertyName 属性名称
     * @return 属性值
     */
    public static JobDefinitionProperty parseToProperty(String propertyName)
    {
        if (StringUtils.isEmpty(propertyName))
        {
            return null;
        }
        else
        {
            // Matching is exact and case-sensitive against each code. An unknown code such as "N"
            // returns null, as does null or an empty string.
            for (JobDefinitionProperty jobDefinitionField : values())
            {
                if (jobDefinitionField.getPropertyName().equals(propertyName))
                {
                    return jobDefinitionField;
                }
            }
        }
        return null;
    }
    
    /**
     * 将字段集合转化为相应的枚举
     * 
     * @param pPropertyNames 名称列表，以逗号隔开。
     * @return 转化后的枚举
     */
    public static JobDefinitionProperty[] parseToProperties(String pPropertyNames)
    {
        // Whitespace around the whole string is trimmed, but each code is not, so "n, c" yields
        // only NAME because " c" matches no constant.
        String propertyNames = StringUtils.trimToEmpty(pPropertyNames);
        if (StringUtils.isEmpty(propertyNames))
        {
            return new JobDefinitionProperty[0];
        }
        
        // The set drops duplicates and the loop skips unknown codes. HashSet keeps no stable
        // order, so the array order need not follow the input.
        Set<JobDefinitionProperty> temp = new HashSet<JobDefinitionProperty>(1);
        
        // String.split drops trailing empty strings, so "n,c," from parseToPropertyNames gives two
        // codes. An empty middle entry, as in "n,,c", is skipped by the check below.
        String[] properties = propertyNames.split(FIELD_SPLIT);
        
        JobDefinitionProperty jobDefinitionField = null;
        for (String propertyName : properties)
        {
            if (!StringUtils.isEmpty(propertyName))
            {
                jobDefinitionField = parseToProperty(propertyName);
                if (null != jobDefinitionField)
                {
                    temp.add(jobDefinitionField);
                }
                
            }
        }
        
        return temp.toArray(new JobDefinitionProperty[temp.size()]);
    }
    
}
