package pw.jalvaro.common.job.manage.dao;

import java.util.List;

import pw.jalvaro.common.job.JobExecuteRecord;
import pw.jalvaro.common.job.JobRuntimeInfo;
import pw.jalvaro.common.job.JobType;
import pw.jalvaro.common.job.daemon.DaemonJobDefinition;
import pw.jalvaro.common.job.quartz.QuartzJobDefinition;

/**
 * job信息DAO
 * 
 * 
 */
public interface JobDao {

    /**
     * 插入一条 QuartzJobDefinition 记录
     */
    void insertQuartzJobDefinition(QuartzJobDefinition jobDefinition);

    /**
     * 插入一条 DaemonJobDefinition 记录
     */
    void insertDaemonJobDefinition(DaemonJobDefinition jobDefinition);

    /**
     * 删除一条 JobDefinition 记录
     */
    void deleteJobDefinition(String model, String jobName);

    /**
     * 更新 QuartzJobDefinition 记录
     */
    void updateQuartzJobDefinition(String model, String jobName, QuartzJobDefinition jobDefinition);

    /**
     * 更新 DaemonJobDefinition 记录
     */
    void updateDaemonJobDefinition(String model, String jobName, DaemonJobDefinition jobDefinition);

    /**
     * 列出所有 QuartzJobDefinition 记录
     */
    List<QuartzJobDefinition> listAllQuartzJobDefinition(String model);

    /**
     * 列出所有 DaemonJobDefinition 记录
     */
    List<DaemonJobDefinition> listAllDaemonJobDefinition(String model);

    /**
     * 查询Job类型
     * 
     *@param model
     * @param jobName
     * @return
     */
    JobType selectJobType(String model, String jobName);

    /**
     * 查询 QuartzJobDefinition
     * 
     *@param model
     * @param jobName
     * @return
     */
    QuartzJobDefinition selectQuartzJobDefinition(String model, String jobName);

    /**
     * 查询 DaemonJobDefinition
     * 
     *@param model
     * @param jobName
     * @return
     */
    DaemonJobDefinition selectDaemonJobDefinition(String model, String jobName);

    /**
     * 插入一条任务执行记录
     */
    void insertJobExecuteRecord(JobExecuteRecord jobExecuteRecord);

    /**
     * 取出执行记录
     * 
     *@param jobName
     * @param limit
     * @return
     */
    List<JobExecuteRecord> listJobExecuteRecord(String model, String jobName, int limit);

    /**
     * 删除某个任务的执行记录
     * 
     *@param jobName
     */
    void deleteJobExecuteRecord(String model, String jobName);

    /**
     * 
     * 查询最小的执行记录id
     * 
     * @return
     */
    long queryMinExecuteRecordId(String model, String jobName, int recordNumber);

    /**
     * 
     * 查询最近的执行记录id
     *@param model
     * @return
     */
    long queryMaxExecuteRecordId(String model);

    /**
     * 
     * 删除多余的执行记录
     * 
     *@param jobName
     * @param minId
     */
    void deleteRedundantJobExecuteRecord(String model, String jobName, long minId);

    /**
     * 插入一条 JobRuntimeInfo
     * 
     *@param jobRuntimeInfo
     */
    void insertJobRuntimeInfo(JobRuntimeInfo jobRuntimeInfo);

    /**
     * 查询 JobRuntimeInfo
     * 
     *@param model
     * @param jobName
     * @return
     */
    JobRuntimeInfo selectJobRuntimeInfo(String model, String jobName);

    /**
     * 删除 JobRuntimeInfo
     * 
     *@param model
     * @param jobName
     */
    void deleteJobRuntimeInfo(String model, String jobName);

    /**
     * 更新 JobRuntimeInfo
     * 
     *@param jobRuntimeInfo
     */
    void updateJobRuntimeInfo(JobRuntimeInfo jobRuntimeInfo);
}
