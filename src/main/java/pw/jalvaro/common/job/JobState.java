package pw.jalvaro.common.job;

/**
 * 任务运行时信息内定义的运行状态
 */
public enum JobState
{
    /** 停止 */
    STOP(0),
    /** 开始 */
    RUNNING(1);
    
    /**
     * 状态值
     */
    private int code = 0;
    
    /**
     * 运行情况
     */
    private JobState(int code)
    {
        this.code = code;
    }
    
    /**
     * 获取值
     * 
     * @return 状态值
     */
    public int getCode()
    {
        return code;
    }
    
    /**
     * 解析状态
     *
     * @param code 状态
     * @return 运行状态
     */
    public static JobState parseStatus(int code)
    {
        // 0 gives STOP and 1 gives RUNNING; any other code gives null, which callers must handle.
        for (JobState state : JobState.values())
        {
            if (code == state.getCode())
            {
                return state;
            }
        }
        
        return null;
    }
}
