/*
 * Maps each job type to the fixed integer stored in the database, and maps that integer back to
 * the type.
 */
package pw.jalvaro.common.job;

/**
 * 任务类型。Cron类型由Quartz调度，Daemon类型由守护线程执行；Cluster类型在集群中同一时刻只在一个节点上运行。
 */
public enum JobType
{
    /** 定时任务 */
    Cron(0),
    /** 集群定时任务 */
    ClusterCron(1),
    /** 守护任务 */
    Daemon(2),
    /** 集群守护任务 */
    ClusterDaemon(3);
    
    /**
     * 类型值，即数据库中保存的值
     */
    private int code = 0;
    
    private JobType(int code)
    {
        this.code = code;
    }
    
    /**
     * 获取值
     * 
     * @return 类型值
     */
    public int getCode()
    {
        return code;
    }
    
    /**
     * 解析类型
     *
     * @param code 类型值
     * @return 任务类型，未知的值返回null
     */
    public static JobType parseType(int code)
    {
        // Searches the four values in order: parseType(2) gives Daemon and parseType(4) gives
        // null, so callers must handle null for unknown codes.
        for (JobType type : JobType.values())
        {
            if (code == type.getCode())
            {
                return type;
            }
        }
        
        return null;
    }
}
