/*
 * Exercises the job store end to end through a JobService bean taken from a Spring context that is
 * wired to an embedded ZooKeeper test server. Each test writes job definitions, runtime counters
 * or execute records and reads them back to check what the store keeps, rejects, renames, counts
 * and prunes. Rows are isolated by a model name that is unique per test instance, so rows left by
 * earlier runs do not disturb the assertions. The ZooKeeper server and the context are shared by
 * every test and live from start to stop.
 */
package pw.jalvaro.common.job.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import pw.jalvaro.common.job.JobDefinition;
import pw.jalvaro.common.job.JobDefinitionProperty;
import pw.jalvaro.common.job.JobExecuteRecord;
import pw.jalvaro.common.job.JobRuntimeInfo;
import pw.jalvaro.common.job.JobState;
import pw.jalvaro.common.job.JobType;
import pw.jalvaro.common.job.daemon.DaemonJobDefinition;
import pw.jalvaro.common.job.exception.BadJobTypeException;
import pw.jalvaro.common.job.exception.JobAleardyExistsException;
import pw.jalvaro.common.job.manage.service.JobService;
import pw.jalvaro.common.job.quartz.QuartzJobDefinition;

/**
 * Job definitions, runtime counters and execute records in MariaDB through JobServiceImpl.
 */
public class JobStoreTest
{
    /**
     * Embedded ZooKeeper; its connect string is published as the zk.connect system property before
     * the context is built.
     */
    private static TestingServer zk;
    
    private static ClassPathXmlApplicationContext context;
    
    private static JobService jobService;
    
    /**
     * JUnit 4 creates a new instance for every test method, so each test gets its own model name
     * from the nanosecond clock and never sees jobs stored by another test or run.
     */
    private final String model = "store" + System.nanoTime();
    
    @BeforeClass
    public static void start() throws Exception
    {
        zk = new TestingServer();
        // Set before the Spring context is created, so that a placeholder for zk.connect in the
        // XML resolves to this test server's random port.
        System.setProperty("zk.connect", zk.getConnectString());
        context = new ClassPathXmlApplicationContext("spring/job-store.xml");
        jobService = context.getBean("jobService", JobService.class);
    }
    
    @AfterClass
    public static void stop() throws Exception
    {
        // The context closes first, so its beans can still reach ZooKeeper while they shut down.
        context.close();
        zk.close();
    }
    
    @Test
    public void definitionsAreStoredUpdatedListedAndDeleted() throws Exception
    {
        // No state is passed here; the read-back below expects a newly created Quartz job to be
        // stored as STOP, while the daemon keeps the RUNNING state it was given.
        QuartzJobDefinition cron = jobService.createQuartzJob(model, "cron", "every second", "taskBean", "p=1",
            JobType.ClusterCron, "0/1 * * * * ?", true);
        DaemonJobDefinition daemon = new DaemonJobDefinition(model, "daemon");
        daemon.setJobType(JobType.Daemon);
        daemon.setState(JobState.RUNNING);
        daemon.setThreadNumber(3);
        daemon.setChangeAbleProperties(new JobDefinitionProperty[] {JobDefinitionProperty.CRON});
        jobService.createJob(daemon);
        
        QuartzJobDefinition readCron = (QuartzJobDefinition)jobService.selectJobDefinition(model, "cron");
        assertEquals(JobType.ClusterCron, readCron.getJobType());
        assertEquals(JobState.STOP, readCron.getState());
        assertEquals("0/1 * * * * ?", readCron.getCron());
        assertEquals("taskBean", readCron.getBeanName());
        assertTrue(readCron.isPauseAble());
        // The record number filled in at creation must round-trip unchanged through the store.
        assertEquals(cron.getRecordNumber(), readCron.getRecordNumber());
        DaemonJobDefinition readDaemon = (DaemonJobDefinition)jobService.selectJobDefinition(model, "daemon");
        assertEquals(3, readDaemon.getThreadNumber());
        assertEquals(JobState.RUNNING, readDaemon.getState());
        // A single CRON property is expected back in the stored name form "c,", trailing separator
        // included.
        assertEquals("c,", readDaemon.getChangeAblePropertyNames());
        
        try
        {
            // The name is already taken in this model, so the create fails even though the type,
            // cron and flag all differ from the stored job.
            jobService.createQuartzJob(model, "cron", null, "taskBean", null, JobType.Cron, "* * * * * ?", false);
            throw new AssertionError("a second job of one name was stored");
        }
        catch (JobAleardyExistsException e)
        {
            // expected
        }
        try
        {
            // Daemon is not a Quartz job type, so the create fails on the type before anything is
            // stored.
            jobService.createQuartzJob(model, "bad", null, "taskBean", null, JobType.Daemon, "* * * * * ?", false);
            throw new AssertionError("a Quartz job of daemon type was stored");
        }
        catch (BadJobTypeException e)
        {
            // expected
        }
        
        readCron.setJobName("renamed");
        readCron.setCron("0 0 * * * ?");
        // The old name is the key and the definition carries the new name, so the row moves: the
        // old name then finds nothing and the new one finds the changed cron.
        jobService.updateJobDefinition(model, "cron", readCron);
        assertNull(jobService.selectJobDefinition(model, "cron"));
        assertEquals("0 0 * * * ?", ((QuartzJobDefinition)jobService.selectJobDefinition(model, "renamed")).getCron());
        try
        {
            // Renaming onto "daemon", which already exists in this model, must fail instead of
            // overwriting it.
            readCron.setJobName("daemon");
            jobService.updateJobDefinition(model, "renamed", readCron);
            throw new AssertionError("a rename onto another job was stored");
        }
        catch (JobAleardyExistsException e)
        {
            // expected
        }
        
        List<String> names = new ArrayList<String>();
        for (JobDefinition definition : jobService.listAllJobDefinition(model))
        {
            names.add(definition.getClass().getSimpleName() + ":" + definition.getJobName());
        }
        // Expects creation order, and a definition subclass chosen from each stored job's type.
        assertEquals("[QuartzJobDefinition:renamed, DaemonJobDefinition:daemon]", names.toString());
        
        // Deleting a job also removes its runtime info, and only the daemon remains in the model.
        jobService.deleteJob(model, "renamed");
        assertNull(jobService.selectJobDefinition(model, "renamed"));
        assertNull(jobService.selectJobRuntimeInfo(model, "renamed"));
        assertEquals(1, jobService.listAllJobDefinition(model).size());
    }
    
    @Test
    public void aDefinitionWithABlankModelIsStoredUnderTheDefaultModel() throws Exception
    {
        String name = "blank" + System.nanoTime();
        // A model made only of blank space is stored under the default model, which is then looked
        // up with a null model.
        DaemonJobDefinition daemon = new DaemonJobDefinition(" ", name);
        daemon.setJobType(JobType.Daemon);
        daemon.setState(JobState.STOP);
        jobService.createJob(daemon);
        assertNotNull(jobService.selectJobDefinition(null, name));
        assertNotNull(jobService.selectJobRuntimeInfo(null, name));
        jobService.deleteJob(null, name);
    }
    
    @Test
    public void runsAreCountedRecordedAndPruned() throws Exception
    {
        String counted = "counted" + System.nanoTime();
        QuartzJobDefinition job = jobService.createQuartzJob(model, counted, null, "taskBean", null, JobType.Cron,
            "* * * * * ?", false);
        // Two separate updates, one success and one failure, on fresh info objects; the store adds
        // to the totals instead of overwriting them, giving 1 and 1, and keeps the last result,
        // false.
        for (boolean success : new boolean[] {true, false})
        {
            JobRuntimeInfo info = new JobRuntimeInfo(model, counted);
            info.setLastResult(success);
            jobService.updateJobRuntimeInfo(info);
        }
        JobRuntimeInfo info = jobService.selectJobRuntimeInfo(model, counted);
        assertEquals(1, info.getTotalSuccess());
        assertEquals(1, info.getTotalFailed());
        assertFalse(info.isLastResult());
        
        for (int i = 0; i < 4; i++)
        {
            JobExecuteRecord record = new JobExecuteRecord(model, counted);
            // Even runs succeed and odd runs fail: run 0 true, run 1 false, run 2 true, run 3
            // false.
            record.setSuccess(i % 2 == 0);
            record.setExecuteTime(1000L + i);
            record.setOutput("run " + i);
            jobService.createJobExecuteRecord(job, record);
        }
        List<JobExecuteRecord> records = jobService.listJobExecuteRecord(model, counted);
        assertEquals(4, records.size());
        // Records are listed newest first by descending id, so index 0 is run 3, whose result is
        // false because 3 is odd.
        assertEquals("run 3", records.get(0).getOutput());
        assertTrue(records.get(0).getId() > records.get(1).getId());
        assertEquals(Boolean.FALSE, records.get(0).isSuccess());
        
        // The prune is given the definition carrying the new limit of 2 before the same limit is
        // stored; it keeps the two newest, run 3 and then run 2.
        job.setRecordNumber(2);
        jobService.deleteRedundantJobExecuteRecord(job);
        jobService.updateJobDefinition(model, counted, job);
        records = jobService.listJobExecuteRecord(model, counted);
        assertEquals(2, records.size());
        assertEquals("run 2", records.get(1).getOutput());
        // A job with no records yields null, not an empty list.
        assertNull(jobService.listJobExecuteRecord(model, "unknown"));
    }
}
