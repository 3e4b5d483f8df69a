/*
 * Applies job changes requested by callers in three steps: it changes the definition, notifies the
 * cluster through JobClusterHandler, then saves the definition through JobService. Start and stop
 * set the state on the passed definition first, so the cluster notice carries the new state. A
 * failing notice throws before the save is reached. Creation only delegates to the service.
 */
package pw.jalvaro.common.job.manage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.job.JobDefinition;
import pw.jalvaro.common.job.JobState;
import pw.jalvaro.common.job.exception.JobAleardyExistsException;
import pw.jalvaro.common.job.exception.JobClusterException;
import pw.jalvaro.common.job.exception.JobNotExistsException;
import pw.jalvaro.common.job.exception.UnSupportedOperException;
import pw.jalvaro.common.job.manage.cluster.JobClusterHandler;
import pw.jalvaro.common.job.manage.cluster.OperType;
import pw.jalvaro.common.job.manage.service.JobService;
import pw.jalvaro.core.utils.MethodLogAble;

public class JobScheduler {
    private static final Logger LOGGER = LoggerFactory.getLogger(JobScheduler.class);
    private JobService jobService;
    private JobClusterHandler jobClusterHandler;


    @MethodLogAble(newLogId = true)
    public JobDefinition createJob(JobDefinition jobDefinition) throws JobAleardyExistsException {
        return jobService.createJob(jobDefinition);
    }
    @MethodLogAble(newLogId = true)
    public void startJob(JobDefinition jobDefinition) throws JobAleardyExistsException,JobClusterException{
        // The state is changed on the caller's object, so that object stays RUNNING even if
        // notifyCluster throws and nothing is saved.
        jobDefinition.setState(JobState.RUNNING);
        jobClusterHandler.notifyCluster(OperType.START,jobDefinition);
        jobService.updateJobDefinition(jobDefinition.getModel(),jobDefinition.getJobName(),jobDefinition);
    }
    @MethodLogAble(newLogId = true)
    public void stopJob(JobDefinition jobDefinition) throws JobAleardyExistsException,JobClusterException,UnSupportedOperException{
        // Jobs that cannot be paused are rejected before any state change, notice or save.
        if(!jobDefinition.isPauseAble()){
            String message = "job "+jobDefinition.getJobName()+"not pause able.";
            LOGGER.error(message);
            throw new UnSupportedOperException(message);
        }
        jobDefinition.setState(JobState.STOP);
        jobClusterHandler.notifyCluster(OperType.STOP,jobDefinition);
        jobService.updateJobDefinition(jobDefinition.getModel(),jobDefinition.getJobName(),jobDefinition);
    }

    @MethodLogAble(newLogId = true)
    public void updateJob(String model,String jobName,JobDefinition newJobDefinition) throws JobNotExistsException,JobAleardyExistsException,JobClusterException{
        // The stored definition is loaded and only its name, description and parameter are
        // overwritten; state, type and every other field keep their stored values.
        JobDefinition jobDefinition = jobService.selectJobDefinition(model,jobName);
        if(null == jobDefinition){
            String message = "job [ "+jobName+" ] is not exists";
            LOGGER.warn(message);
            throw new JobNotExistsException(message);
        }
        jobDefinition.setJobName(newJobDefinition.getJobName());
        jobDefinition.setDescription(newJobDefinition.getDescription());
        jobDefinition.setParameter(newJobDefinition.getParameter());
        jobClusterHandler.notifyCluster(OperType.UPDATE,jobDefinition);
        // The save is keyed by the model and the old jobName, because jobDefinition may now carry
        // a new name.
        jobService.updateJobDefinition(model,jobName,jobDefinition);

    }

    public void setJobService(JobService jobService) {
        this.jobService = jobService;
    }

    public void setJobClusterHandler(JobClusterHandler jobClusterHandler) {
        this.jobClusterHandler = jobClusterHandler;
    }

    public JobService getJobService() {
        return jobService;
    }

    public JobClusterHandler getJobClusterHandler() {
        return jobClusterHandler;
    }
}
