/*
 * Implements JobDao over Spring's iBATIS SqlMapClientTemplate, with each method running one
 * statement from the systemJob namespace. Methods keyed by a job pass model and jobName in a small
 * HashMap. Its keys must match the parameter names the mapped statements use, so renaming a key
 * breaks the statement. Single-object arguments such as a definition or runtime info go in
 * directly, and the statement reads their properties. Lookups turn an empty result into null or a
 * sentinel number instead of throwing. The template must be injected through the setter before any
 * call.
 */
package pw.jalvaro.common.job.manage.dao.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.orm.ibatis.SqlMapClientTemplate;

import pw.jalvaro.common.job.JobExecuteRecord;
import pw.jalvaro.common.job.JobRuntimeInfo;
import pw.jalvaro.common.job.JobType;
import pw.jalvaro.common.job.daemon.DaemonJobDefinition;
import pw.jalvaro.common.job.manage.dao.JobDao;
import pw.jalvaro.common.job.quartz.QuartzJobDefinition;

/**
 * 任务信息操作实现类
 * 
 */
public class JobDaoImpl implements JobDao {

    /**
     * The template runs each named statement and turns SQL failures into Spring's unchecked
     * DataAccessException, so no method here declares checked exceptions.
     */
    private SqlMapClientTemplate sqlMapClientTemplate;

    public void setSqlMapClientTemplate(SqlMapClientTemplate sqlMapClientTemplate) {
        this.sqlMapClientTemplate = sqlMapClientTemplate;
    }

    /**
     * The definition object is the whole parameter, so its bean properties supply the inserted
     * values.
     */
    @Override
    public void insertQuartzJobDefinition(QuartzJobDefinition jobDefinition) {
        sqlMapClientTemplate.insert("systemJob.insertQuartzJobDefinition", jobDefinition);

    }

    @Override
    public void insertDaemonJobDefinition(DaemonJobDefinition jobDefinition) {
        sqlMapClientTemplate.insert("systemJob.insertDaemonJobDefinition", jobDefinition);

    }

    /**
     * Removes only the definition for this model and name; execute records and runtime info have
     * their own delete methods and are not touched here.
     */
    @Override
    public void deleteJobDefinition(String model, String jobName) {
        Map<String, Object> parameter = new HashMap<String, Object>(2);
        parameter.put("jobName", jobName);
        parameter.put("model", model);
        sqlMapClientTemplate.delete("systemJob.deleteJobDefinition", parameter);

    }

    /**
     * The row is located by model and jobName, while the new values come from the nested object
     * under the jobDefinition key. The statement therefore reads them as jobDefinition properties,
     * not top-level ones.
     */
    @Override
    public void updateQuartzJobDefinition(String model, String jobName, QuartzJobDefinition jobDefinition) {
        Map<String, Object> parameter = new HashMap<String, Object>(3);
        parameter.put("model", model);
        parameter.put("jobName", jobName);
        parameter.put("jobDefinition", jobDefinition);
        sqlMapClientTemplate.update("systemJob.updateQuartzJobDefinition", parameter);

    }

    @Override
    public void updateDaemonJobDefinition(String model, String jobName, DaemonJobDefinition jobDefinition) {
        Map<String, Object> parameter = new HashMap<String, Object>(3);
        parameter.put("model", model);
        parameter.put("jobName", jobName);
        parameter.put("jobDefinition", jobDefinition);
        sqlMapClientTemplate.update("systemJob.updateDaemonJobDefinition", parameter);

    }

    /**
     * queryForList returns a raw List, hence the unchecked suppression; the element type depends
     * entirely on the statement's result mapping.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<QuartzJobDefinition> listAllQuartzJobDefinition(String model) {
        return sqlMapClientTemplate.queryForList("systemJob.listAllQuartzJobDefinition", model);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<DaemonJobDefinition> listAllDaemonJobDefinition(String model) {
        return sqlMapClientTemplate.queryForList("systemJob.listAllDaemonJobDefinition", model);
    }

    /**
     * The stored type comes back as a number and must be an Integer for the cast;
     * JobType.parseType turns it into the enum. No matching row returns null, so callers must
     * handle a job that does not exist.
     */
    @Override
    public JobType selectJobType(String model, String jobName) {
        Map<String, Object> parameter = new HashMap<String, Object>(2);
        parameter.put("model", model);
        parameter.put("jobName", jobName);

        Object obj = sqlMapClientTemplate.queryForObject("systemJob.selectJobType", parameter);

        if (null != obj) {
            int jobType = (Integer) obj;
            return JobType.parseType(jobType);
        }

        return null;
    }

    /**
     * A missing row yields null rather than an exception; the same applies to the daemon and
     * runtime-info lookups below.
     */
    @Override
    public QuartzJobDefinition selectQuartzJobDefinition(String model, String jobName) {
        Map<String, Object> parameter = new HashMap<String, Object>(2);
        parameter.put("model", model);
        parameter.put("jobName", jobName);

        Object obj = sqlMapClientTemplate.queryForObject("systemJob.selectQuartzJobDefinition", parameter);

        if (null != obj) {
            return (QuartzJobDefinition) obj;
        }
        return null;
    }

    @Override
    public DaemonJobDefinition selectDaemonJobDefinition(String model, String jobName) {
        Map<String, Object> parameter = new HashMap<String, Object>(2);
        parameter.put("model", model);
        parameter.put("jobName", jobName);

        Object obj = sqlMapClientTemplate.queryForObject("systemJob.selectDaemonJobDefinition", parameter);

        if (null != obj) {
            return (DaemonJobDefinition) obj;
        }
        return null;
    }

    @Override
    public void insertJobExecuteRecord(JobExecuteRecord jobExecuteRecord) {
        sqlMapClientTemplate.insert("systemJob.insertJobExecuteRecord", jobExecuteRecord);

    }

    /**
     * limit is passed through as a statement parameter, so how many rows come back and in what
     * order is decided by the mapped statement.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<JobExecuteRecord> listJobExecuteRecord(String model, String jobName, int limit) {
        Map<String, Object> parameter = new HashMap<String, Object>(3);
        parameter.put("model", model);
        parameter.put("jobName", jobName);
        parameter.put("limit", limit);
        return sqlMapClientTemplate.queryForList("systemJob.listJobExecuteRecord", parameter);
    }

    @Override
    public void deleteJobExecuteRecord(String model, String jobName) {
        Map<String, Object> parameter = new HashMap<String, Object>(2);
        parameter.put("model", model);
        parameter.put("jobName", jobName);
        sqlMapClientTemplate.delete("systemJob.deleteJobExecuteRecord", parameter);
    }

    /**
     * Returns -1 when the query yields nothing, so callers must check for it before treating the
     * value as an id. The result must be a Long for the cast.
     */
    @Override
    public long queryMinExecuteRecordId(String model, String jobName, int recordNumber) {
        Map<String, Object> parameter = new HashMap<String, Object>(2);
        parameter.put("model", model);
        parameter.put("jobName", jobName);
        parameter.put("recordNumber", recordNumber);
        Object obj = sqlMapClientTemplate.queryForObject("systemJob.queryMinExecuteRecordId", parameter);

        if (null == obj) {
            return -1;
        }
        else {
            return (Long) obj;
        }
    }

    /**
     * Unlike the -1 above, an empty result here returns 0, so the two id queries signal no data
     * with different values.
     */
    @Override
    public long queryMaxExecuteRecordId(String model) {
        Object obj = sqlMapClientTemplate.queryForObject("systemJob.queryMaxExecuteRecordId", model);

        if (null == obj) {
            return 0;
        }
        else {
            return (Long) obj;
        }
    }

    /**
     * minId is handed to the statement as a boundary value; which side of it is deleted, and
     * whether it is inclusive, is set by the statement.
     */
    @Override
    public void deleteRedundantJobExecuteRecord(String model, String jobName, long minId) {
        Map<String, Object> parameter = new HashMap<String, Object>(3);
        parameter.put("model", model);
        parameter.put("jobName", jobName);
        parameter.put("minId", minId);
        sqlMapClientTemplate.delete("systemJob.deleteRedundantJobExecuteRecord", parameter);
    }

    /**
     * The runtime info object is the whole parameter; its properties, including its model and job
     * name, identify the row.
     */
    @Override
    public void insertJobRuntimeInfo(JobRuntimeInfo jobRuntimeInfo) {
        sqlMapClientTemplate.insert("systemJob.insertJobRuntimeInfo", jobRuntimeInfo);

    }

    @Override
    public JobRuntimeInfo selectJobRuntimeInfo(String model, String jobName) {
        Map<String, Object> parameter = new HashMap<String, Object>(2);
        parameter.put("model", model);
        parameter.put("jobName", jobName);

        Object obj = sqlMapClientTemplate.queryForObject("systemJob.selectJobRuntimeInfo", parameter);

        if (null != obj) {
            return (JobRuntimeInfo) obj;
        }
        return null;
    }

    @Override
    public void deleteJobRuntimeInfo(String model, String jobName) {

        Map<String, Object> parameter = new HashMap<String, Object>(2);
        parameter.put("model", model);
        parameter.put("jobName", jobName);
        sqlMapClientTemplate.delete("systemJob.deleteJobRuntimeInfo", parameter);

    }

    /**
     * Unlike the definition update, there are no separate key arguments; the row to change is
     * found from properties of the same object.
     */
    @Override
    public void updateJobRuntimeInfo(JobRuntimeInfo jobRuntimeInfo) {
        sqlMapClientTemplate.update("systemJob.updateJobRuntimeInfo", jobRuntimeInfo);

    }

}
