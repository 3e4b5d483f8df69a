package pw.jalvaro.common.job.manage.service;

/**
 * <p>
 * 功能描述：获取任务执行记录id的服务
 * </p>
 * 
 */
public interface JobExecuteRecordIdService
{
    /**
     * 根据服务器组的名字空间，生成一个唯一ID
     * 
     * @return long
     */
    long getNextId();
}
