/*
 * Exercises the job framework end to end: Quartz Cron and ClusterCron jobs, Daemon and
 * ClusterDaemon thread jobs, cluster commands sent through the ZooKeeper-backed configuration, the
 * Thrift admin API, and the pruning of run records. start first seeds the store through a separate
 * context with one job stored RUNNING and one stored STOP, and only then boots the full framework
 * context, so that boot itself can be checked. The tests share the static context, JobService,
 * JobManager and scheduler factory, so each uses its own job names. Runs happen on scheduler or
 * daemon threads, so tests start them with fire, count them with records, and poll with await.
 */
package pw.jalvaro.common.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import javax.sql.DataSource;

import org.apache.curator.test.TestingServer;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.apache.zookeeper.CreateMode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.quartz.impl.JobExecutionContextImpl;
import org.quartz.spi.OperableTrigger;
import org.quartz.spi.TriggerFiredBundle;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.huawei.sharedrive.common.job.thrift.JobInfo;
import com.huawei.sharedrive.common.job.thrift.JobThriftService;
import com.huawei.sharedrive.common.job.thrift.ThriftJobExecuteRecord;

import pw.jalvaro.common.config.service.ConfigListener;
import pw.jalvaro.common.config.service.ConfigManager;
import pw.jalvaro.common.job.daemon.DaemonJobActiveUtils;
import pw.jalvaro.common.job.daemon.DaemonJobDefinition;
import pw.jalvaro.common.job.daemon.DaemonJobTask;
import pw.jalvaro.common.job.daemon.DaemonJobThread;
import pw.jalvaro.common.job.daemon.DaemonJobThreadPool;
import pw.jalvaro.common.job.exception.JobNotExistsException;
import pw.jalvaro.common.job.exception.UnSupportedOperException;
import pw.jalvaro.common.job.manage.JobManager;
import pw.jalvaro.common.job.manage.JobScheduler;
import pw.jalvaro.common.job.manage.service.JobService;
import pw.jalvaro.common.job.quartz.ClusterQuartzJobExecutor;
import pw.jalvaro.common.job.quartz.QuartzJobDefinition;
import pw.jalvaro.common.job.quartz.QuartzJobTask;
import pw.jalvaro.common.job.quartz.QuartzSchedulerFactory;
import pw.jalvaro.core.utils.EnvironmentUtils;
import pw.jalvaro.test.ThriftTestServer;

/**
 * The job framework as an application wires it (spring/job-framework.xml), on MariaDB and an
 * in-process ZooKeeper. Quartz holds a started job's first fire back 30 seconds, so the tests fire
 * the scheduled job themselves through its scheduler.
 */
public class JobFrameworkTest
{
    private static TestingServer zk;
    
    private static ClassPathXmlApplicationContext context;
    
    private static JobService jobService;
    
    private static JobManager jobManager;
    
    private static QuartzSchedulerFactory schedulers;
    
    @BeforeClass
    public static void start() throws Exception
    {
        zk = new TestingServer();
        // Set before either context starts, so both use the in-process server.
        System.setProperty("zk.connect", zk.getConnectString());
        // The store as an earlier run of the application left it: one Cron job stored as running.
        ClassPathXmlApplicationContext store = new ClassPathXmlApplicationContext("spring/job-store.xml");
        JobService service = store.getBean("jobService", JobService.class);
        // Clears the run records and every job definition left by earlier runs, so that counts
        // such as records(...) == 1 start from zero.
        new JdbcTemplate(store.getBean("dataSource", DataSource.class)).update("DELETE FROM system_job_execute_record");
        for (JobDefinition old : service.listAllJobDefinition(null))
        {
            service.deleteJob(null, old.getJobName());
        }
        // The parameter "boot" is what doTask later records as "do:boot".
        QuartzJobDefinition running = service.createQuartzJob("bootRunning", null, "recordingTask", "boot", JobType.Cron,
            "* * * * * ?", true);
        running.setState(JobState.RUNNING);
        // The RUNNING state counts only once it is saved, since boot reads the stored definition.
        service.updateJobDefinition(null, "bootRunning", running);
        service.createQuartzJob("bootStopped", null, "recordingTask", null, JobType.Cron, "* * * * * ?", true);
        store.close();
        
        // Booting this context schedules the jobs stored as RUNNING, which
        // bootStartsTheJobsStoredAsRunning checks.
        context = new ClassPathXmlApplicationContext("spring/job-framework.xml");
        jobService = context.getBean("jobService", JobService.class);
        jobManager = context.getBean(JobManager.class);
        schedulers = context.getBean(QuartzSchedulerFactory.class);
    }
    
    @AfterClass
    public static void stop() throws Exception
    {
        // shutdown(true) waits for running jobs to finish. The factory's static scheduler
        // references outlive the context, so they are cleared afterwards.
        schedulers.getScheduler(JobType.Cron).shutdown(true);
        schedulers.getScheduler(JobType.ClusterCron).shutdown(true);
        QuartzSchedulerFactory.setCronScheduler(null);
        QuartzSchedulerFactory.setClusterScheduler(null);
        context.close();
        zk.close();
    }
    
    @Test
    public void bootStartsTheJobsStoredAsRunning() throws Exception
    {
        Scheduler cron = schedulers.getScheduler(JobType.Cron);
        // Jobs are keyed by name within a group equal to the scheduler's instance id. Only the job
        // stored RUNNING was scheduled at boot.
        assertTrue(cron.checkExists(new JobKey("bootRunning", cron.getSchedulerInstanceId())));
        assertFalse(cron.checkExists(new JobKey("bootStopped", cron.getSchedulerInstanceId())));
        assertEquals(JobState.RUNNING, JobManager.getJobDeinition("bootRunning").getState());
        assertEquals(JobState.STOP, JobManager.getJobDeinition("bootStopped").getState());
        // Checks that the context sized the Cron scheduler's thread pool at 2.
        assertEquals(2, cron.getMetaData().getThreadPoolSize());
        assertEquals("* * * * * ?", ((CronTrigger)cron.getTrigger(new TriggerKey("bootRunning",
            cron.getSchedulerInstanceId()))).getCronExpression());
    }
    
    @Test
    public void cronJobRunsItsTaskAndRecordsTheRun() throws Exception
    {
        // Gets the same task instance the runs use, so its calls list shows what the run did.
        RecordingTask task = task("bootRunning");
        fire("bootRunning");
        // The run is asynchronous, and its record appears only once it has finished.
        await("the run's record", () -> records("bootRunning") == 1);
        // preHandle runs first, then doTask with the job's parameter, then afterCompletion.
        assertEquals(Arrays.asList("pre", "do:boot", "after"), task.calls);
        JobRuntimeInfo info = jobService.selectJobRuntimeInfo(null, "bootRunning");
        assertEquals(1, info.getTotalSuccess());
        assertTrue(info.isLastResult());
        JobExecuteRecord record = jobService.listJobExecuteRecord(null, "bootRunning").get(0);
        assertEquals(Boolean.TRUE, record.isSuccess());
        assertEquals("done", record.getOutput());
        // Each record is stamped with the executing host's name and gets a positive stored id.
        assertEquals(EnvironmentUtils.getHostName(), record.getExecuteMachine());
        assertTrue(record.getId() > 0);
    }
    
    @Test
    public void clusterCronRunsOncePerFireTimeAcrossNodes() throws Exception
    {
        QuartzJobDefinition definition = jobService.createQuartzJob("clusterCron", null, "recordingTask", "cluster",
            JobType.ClusterCron, "* * * * * ?", true);
        jobManager.startJob(definition);
        Scheduler cluster = schedulers.getScheduler(JobType.ClusterCron);
        // The ClusterCron scheduler uses a clustered job store, unlike the Cron one.
        assertTrue(cluster.getMetaData().isJobStoreClustered());
        fire("clusterCron");
        await("the triggered run", () -> records("clusterCron") == 1);
        
        // The next fire time as each node's scheduler hands it on: only the first node runs it.
        String group = cluster.getSchedulerInstanceId();
        // Both simulated nodes hand on the same next fire time, so they compete for the same run.
        Date next = new Date(System.currentTimeMillis() + 5000);
        for (int node = 0; node < 2; node++)
        {
            // Builds the bundle a scheduler would pass on a fire, from the stored job detail and
            // trigger.
            TriggerFiredBundle fired = new TriggerFiredBundle(cluster.getJobDetail(new JobKey("clusterCron", group)),
                (OperableTrigger)cluster.getTrigger(new TriggerKey("clusterCron", group)), null, false, new Date(), next,
                null, null);
            // A fresh executor for each loop pass stands in for a separate cluster member.
            new ClusterQuartzJobExecutor().execute(new JobExecutionContextImpl(cluster, fired,
                new ClusterQuartzJobExecutor()));
        }
        // 2 = 1 triggered run + 1 run by the first node; the second node's run for the same fire
        // time was skipped.
        assertEquals(2, records("clusterCron"));
        assertEquals(2, jobService.selectJobRuntimeInfo(null, "clusterCron").getTotalSuccess());
        jobManager.stopJob(definition);
        // Stopping the job removes it from the clustered scheduler.
        assertFalse(cluster.checkExists(new JobKey("clusterCron", group)));
    }
    
    @Test
    public void anEphemeralMarkIsCreatedBelowMissingParents() throws Exception
    {
        // safeCreateNode creates the missing parent of "fresh/fire_time" and returns true; the
        // Date stored in the ephemeral node reads back equal.
        assertTrue(ZookeeperUtils.getInstance().safeCreateNode(CreateMode.EPHEMERAL, "fresh/fire_time", new Date(0)));
        assertEquals(new Date(0), ZookeeperUtils.getInstance().getNode("fresh/fire_time"));
    }
    
    @Test
    public void daemonJobHandlesOfferedItemsUntilStopped() throws Exception
    {
        DaemonJobDefinition definition = daemon("daemon", JobType.Daemon, 2, 50L);
        jobManager.startJob(definition);
        // Starting the same definition a second time does not add threads, so the pool still holds
        // the 2 configured.
        jobManager.startJob(definition);
        List<DaemonJobThread> threads = DaemonJobThreadPool.getThreads("daemon");
        assertEquals(2, threads.size());
        QueueTask task = (QueueTask)threads.get(0).getDaemonJobGuardian().getDaemonJobTask();
        Collections.addAll(task.queue, "a", "b", "c");
        // Each handled item writes one record, so three items give three records.
        await("the items' records", () -> records("daemon") == 3);
        assertEquals(3, jobService.selectJobRuntimeInfo(null, "daemon").getTotalSuccess());
        assertEquals(new HashSet<String>(Arrays.asList("a", "b", "c")), new HashSet<String>(task.handled));
        
        // Stopping ends every thread and removes the job's entry from the pool.
        jobManager.stopJob(definition);
        for (DaemonJobThread thread : threads)
        {
            // The join is capped at 5 s, so a stuck thread fails the assertion instead of hanging
            // the test.
            thread.getThread().join(5000);
            assertFalse(thread.getThread().isAlive());
        }
        assertFalse(DaemonJobThreadPool.checkExists("daemon"));
    }
    
    @Test
    public void wakeUpReachesWaitingThreadsLocallyAndThroughTheCluster() throws Exception
    {
        // The same wake-up path is checked for a local Daemon job and for a ClusterDaemon job.
        for (JobType type : new JobType[] {JobType.Daemon, JobType.ClusterDaemon})
        {
            String name = "wake" + type;
            DaemonJobDefinition definition = daemon(name, type, 1, -1L);
            jobManager.startJob(definition);
            DaemonJobThread thread = DaemonJobThreadPool.getThreads(name).get(0);
            QueueTask task = (QueueTask)thread.getDaemonJobGuardian().getDaemonJobTask();
            // Found no data and waits without a timeout: only a wake-up brings the item.
            await(name + " waiting", () -> task.takes.get() > 0 && Thread.State.WAITING == thread.getThread().getState());
            task.queue.add("item");
            // Wakes the waiting thread; for the ClusterDaemon type the wake-up travels through the
            // cluster, as the test name states.
            context.getBean(DaemonJobActiveUtils.class).activeJob(name);
            await(name + " woken", () -> records(name) == 1);
            assertEquals(Arrays.asList("item"), task.handled);
            jobManager.stopJob(definition);
            thread.getThread().join(5000);
            assertFalse(thread.getThread().isAlive());
        }
    }
    
    @Test
    public void clusterStopEndsATaskWaitingInTakeData() throws Exception
    {
        // The 50 ms wait timeout does not matter here, because blocking makes takeData block
        // inside queue.take.
        DaemonJobDefinition definition = daemon("blocking", JobType.Daemon, 1, 50L);
        jobManager.startJob(definition);
        DaemonJobThread thread = DaemonJobThreadPool.getThreads("blocking").get(0);
        QueueTask task = (QueueTask)thread.getDaemonJobGuardian().getDaemonJobTask();
        task.blocking = true;
        task.queue.add("item");
        await("the item's record", () -> records("blocking") == 1);
        // Once the item is handled, the thread is blocked in queue.take, not in the framework's
        // own wait.
        await("the wait in takeData", () -> Thread.State.WAITING == thread.getThread().getState());
        // The stop is sent as a cluster command through JobScheduler, and it must end the thread
        // even though the thread is blocked inside the task's own take.
        context.getBean(JobScheduler.class).stopJob(jobService.selectJobDefinition(null, "blocking"));
        thread.getThread().join(5000);
        assertFalse(thread.getThread().isAlive());
        assertFalse(DaemonJobThreadPool.checkExists("blocking"));
    }
    
    @Test
    public void closeClusterCommandsForDifferentJobsAllArrive() throws Exception
    {
        JobScheduler jobScheduler = context.getBean(JobScheduler.class);
        List<JobDefinition> jobs = new ArrayList<JobDefinition>();
        for (int i = 0; i < 4; i++)
        {
            jobs.add(daemon("close" + i, JobType.Daemon, 1, -1L));
        }
        // a node that takes its time over each command, as one starting a large job does
        ConfigListener busy = (key, value) -> LockSupport.parkNanos(100000000L);
        ConfigManager configManager = context.getBean(ConfigManager.class);
        configManager.registListener(busy);
        try
        {
            // Commands for four different jobs go out back to back while the node is slow; every
            // job must start, then every job must stop, and none may be lost.
            for (JobDefinition job : jobs)
            {
                jobScheduler.startJob(job);
            }
            for (JobDefinition job : jobs)
            {
                await(job.getJobName() + " started", () -> DaemonJobThreadPool.checkExists(job.getJobName()));
            }
            for (JobDefinition job : jobs)
            {
                jobScheduler.stopJob(job);
            }
            for (JobDefinition job : jobs)
            {
                await(job.getJobName() + " stopped", () -> !DaemonJobThreadPool.checkExists(job.getJobName()));
            }
        }
        finally
        {
            // Unregistered in finally, so the slow listener never slows later tests that share the
            // context.
            configManager.unRegistListener(busy);
        }
    }
    
    @Test
    public void clusterCommandsStartUpdateAndStopTheJob() throws Exception
    {
        JobScheduler jobScheduler = context.getBean(JobScheduler.class);
        // Created as STOP; the start below uses the stored definition and is sent as a command.
        daemon("commanded", JobType.Daemon, 1, -1L);
        jobScheduler.startJob(jobService.selectJobDefinition(null, "commanded"));
        await("the start", () -> DaemonJobThreadPool.checkExists("commanded"));
        assertEquals(JobState.RUNNING, jobService.selectJobDefinition(null, "commanded").getState());
        
        // Carries the new description and parameter that updateJob sends to the job.
        JobDefinition changed = new JobDefinition(null, "commanded");
        changed.setDescription("changed");
        changed.setParameter("10");
        jobScheduler.updateJob(null, "commanded", changed);
        // The update is applied asynchronously, so the test waits until JobManager's in-memory
        // definition shows it.
        await("the update", () -> "changed".equals(JobManager.getJobDeinition("commanded").getDescription()));
        // The running task reads the new parameter.
        assertEquals("10", DaemonJobThreadPool.getThreads("commanded").get(0).getDaemonJobGuardian().getDaemonJobTask()
            .getParameter());
        
        jobScheduler.stopJob(jobService.selectJobDefinition(null, "commanded"));
        await("the stop", () -> !DaemonJobThreadPool.checkExists("commanded"));
        assertEquals(JobState.STOP, jobService.selectJobDefinition(null, "commanded").getState());
    }
    
    @Test
    public void thriftAdminApiManagesJobs() throws Exception
    {
        // The test does not pick a port; it connects to whatever port getPort reports.
        ThriftTestServer server = new ThriftTestServer(0, "JobThriftService",
            new JobThriftService.Processor<JobThriftService.Iface>(context.getBean(JobThriftService.Iface.class)));
        // The framed transport and the multiplexed service name must match how the server
        // registers the processor, or calls fail.
        TTransport transport = new TFramedTransport(new TSocket("127.0.0.1", server.getPort()));
        try
        {
            transport.open();
            JobThriftService.Client client = new JobThriftService.Client(new TMultiplexedProtocol(
                new TBinaryProtocol(transport), "JobThriftService"));
            JobInfo info = new JobInfo();
            info.setJobName("thrift");
            info.setJobType(JobType.Cron.getCode());
            info.setCron("* * * * * ?");
            info.setBeanName("recordingTask");
            info.setRecordNumber(10);
            info.setPauseAble(true);
            // A job created without a model is given the service's default model name.
            assertEquals(jobService.getDefaultModelName(), client.createJob(info).getModel());
            
            client.startJob(info);
            Scheduler cron = schedulers.getScheduler(JobType.Cron);
            JobKey key = new JobKey("thrift", cron.getSchedulerInstanceId());
            await("the start", () -> cron.checkExists(key));
            fire("thrift");
            await("the run", () -> records("thrift") == 1);
            JobInfo listed = null;
            // Finds the entry named "thrift" in the full listing; if the name appeared more than
            // once, the last match would win.
            for (JobInfo job : client.listAllJobDetail())
            {
                listed = "thrift".equals(job.getJobName()) ? job : listed;
            }
            assertEquals(JobState.RUNNING.getCode(), listed.getState());
            assertEquals(1, listed.getTotalSuccess());
            assertTrue(listed.isLastResult());
            List<ThriftJobExecuteRecord> runs = client.listJobExecuteRecord(info);
            assertEquals(1, runs.size());
            assertTrue(runs.get(0).isIsSuccess());
            
            info.setDescription("renewed");
            client.updateJob("thrift", info);
            assertEquals("renewed", jobService.selectJobDefinition(null, "thrift").getDescription());
            client.stopJob(info);
            // The stop reaches the scheduler asynchronously, so the test waits for the job key to
            // disappear.
            await("the stop", () -> !cron.checkExists(key));
            
            // An unknown name gives an empty record list, while starting it fails and reaches the
            // client as a TApplicationException.
            info.setJobName("unknown");
            assertTrue(client.listJobExecuteRecord(info).isEmpty());
            try
            {
                client.startJob(info);
                fail("an unknown job was started");
            }
            catch (TApplicationException e)
            {
                // expected
            }
        }
        finally
        {
            transport.close();
            server.close();
        }
    }
    
    @Test
    public void clearJobKeepsTheNewestRecordsOfEachJobOfItsModel() throws Exception
    {
        String otherModel = "other" + System.nanoTime();
        for (String model : new String[] {null, otherModel})
        {
            // The same job name, "pruned", is created in the default model (null) and in a second
            // model. Each keeps at most 2 records and gets 4.
            QuartzJobDefinition job = jobService.createQuartzJob(model, "pruned", null, "recordingTask", null,
                JobType.Cron, "* * * * * ?", false);
            job.setRecordNumber(2);
            jobService.updateJobDefinition(model, "pruned", job);
            for (int i = 0; i < 4; i++)
            {
                JobExecuteRecord record = new JobExecuteRecord(job.getModel(), "pruned");
                record.setOutput("run " + i);
                jobService.createJobExecuteRecord(job, record);
            }
        }
        // The clearing job's parameter is the default model name, so only that model's jobs are
        // pruned.
        QuartzJobDefinition clear = jobService.createQuartzJob("clearRecords", null,
            "clearRedundantJobExecuteRecordJob", jobService.getDefaultModelName(), JobType.Cron, "* * * * * ?", false);
        jobManager.startJob(clear);
        fire("clearRecords");
        await("the clearing run", () -> records("clearRecords") == 1);
        
        JdbcTemplate jdbc = new JdbcTemplate(context.getBean("dataSource", DataSource.class));
        String count = "SELECT COUNT(*) FROM system_job_execute_record WHERE model = ? AND job_name = ?";
        // The default model's "pruned" is cut to its limit of 2, while the other model keeps all
        // 4.
        assertEquals(Integer.valueOf(2), jdbc.queryForObject(count, Integer.class, jobService.getDefaultModelName(), "pruned"));
        assertEquals(Integer.valueOf(4), jdbc.queryForObject(count, Integer.class, otherModel, "pruned"));
        // Records list newest first, so the two kept are "run 3" and "run 2".
        assertEquals("run 3", jobService.listJobExecuteRecord(null, "pruned").get(0).getOutput());
        assertEquals("run 2", jobService.listJobExecuteRecord(null, "pruned").get(1).getOutput());
        jobManager.stopJob(clear);
        jobService.deleteJob(otherModel, "pruned");
    }
    
    @Test
    public void failuresAreRecordedAndBadCommandsRefused() throws Exception
    {
        // The last argument, false, makes the job not pausable, which is why the JobScheduler stop
        // below is refused.
        QuartzJobDefinition failing = jobService.createQuartzJob("failing", null, "recordingTask", "fail", JobType.Cron,
            "* * * * * ?", false);
        jobManager.startJob(failing);
        RecordingTask task = task("failing");
        fire("failing");
        await("the failed run", () -> records("failing") == 1);
        // There is no "after" entry: afterCompletion was not called when doTask threw.
        assertEquals(Arrays.asList("pre", "do:fail"), task.calls);
        JobRuntimeInfo info = jobService.selectJobRuntimeInfo(null, "failing");
        assertEquals(0, info.getTotalSuccess());
        assertEquals(1, info.getTotalFailed());
        assertFalse(info.isLastResult());
        JobExecuteRecord record = jobService.listJobExecuteRecord(null, "failing").get(0);
        assertEquals(Boolean.FALSE, record.isSuccess());
        // The thrown exception's message is stored as the record's output.
        assertEquals("task failed", record.getOutput());
        
        JobScheduler jobScheduler = context.getBean(JobScheduler.class);
        try
        {
            jobScheduler.stopJob(failing);
            fail("a job that cannot be paused was stopped");
        }
        catch (UnSupportedOperException e)
        {
            // The refused stop leaves the job scheduled.
            Scheduler cron = schedulers.getScheduler(JobType.Cron);
            assertTrue(cron.checkExists(new JobKey("failing", cron.getSchedulerInstanceId())));
        }
        try
        {
            jobScheduler.updateJob(null, "unknown", failing);
            fail("an unknown job was updated");
        }
        catch (JobNotExistsException e)
        {
            // expected
        }
        try
        {
            context.getBean(DaemonJobActiveUtils.class).activeJob("unknown");
            fail("an unknown job was woken");
        }
        catch (JobNotExistsException e)
        {
            // expected
        }
        // Stopped directly through JobManager to end the job, since JobScheduler refused.
        jobManager.stopJob(failing);
    }
    
    /**
     * Creates and stores a pausable daemon job in the STOP state that runs the queueTask bean,
     * with the given thread count and wait timeout. For example, a timeout of -1 makes the thread
     * wait without a time limit.
     */
    private static DaemonJobDefinition daemon(String name, JobType type, int threads, long waitDataTimeout) throws Exception
    {
        DaemonJobDefinition definition = new DaemonJobDefinition(jobService.getDefaultModelName(), name);
        definition.setJobType(type);
        definition.setBeanName("queueTask");
        definition.setState(JobState.STOP);
        definition.setPauseAble(true);
        definition.setThreadNumber(threads);
        definition.setWaitDataTimeout(waitDataTimeout);
        return jobService.createJob(definition);
    }
    
    /** The task instance the job's runs use. */
    @SuppressWarnings("unchecked")
    private static <T> T task(String jobName)
    {
        // The cast is unchecked, so a caller that asks for the wrong task type fails at its own
        // assignment.
        return (T)context.getBean(DefaultJobBeanFactory.class).createBean(JobManager.getJobDeinition(jobName));
    }
    
    /** Fires the scheduled job now. */
    private static void fire(String jobName) throws Exception
    {
        // The scheduler is chosen by the job's type, and the key group is the scheduler's instance
        // id, as the jobs are registered.
        Scheduler scheduler = schedulers.getScheduler(JobManager.getJobDeinition(jobName).getJobType());
        scheduler.triggerJob(new JobKey(jobName, scheduler.getSchedulerInstanceId()));
    }
    
    private static int records(String jobName)
    {
        // Counts the default model's records for the job through the service.
        return jobService.listJobExecuteRecord(null, jobName).size();
    }
    
    private static void await(String what, Callable<Boolean> condition) throws Exception
    {
        // Gives the condition 10 s and rechecks every 20 ms; an exception thrown by the condition
        // fails the test at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("no " + what + " within 10 s");
            }
            Thread.sleep(20);
        }
    }
    
    /** A Cron task that notes its steps; the parameter "fail" makes it fail. */
    public static class RecordingTask extends QuartzJobTask
    {
        /**
         * A copy-on-write list, because scheduler threads append while the test thread reads.
         */
        final List<String> calls = new CopyOnWriteArrayList<String>();
        
        @Override
        public void preHandle(JobExecuteContext context, JobExecuteRecord record)
        {
            calls.add("pre");
        }
        
        @Override
        public void doTask(JobExecuteContext context, JobExecuteRecord record)
        {
            calls.add("do:" + getParameter());
            // Only the parameter "fail" throws, and its message becomes the record's output.
            if ("fail".equals(getParameter()))
            {
                throw new IllegalStateException("task failed");
            }
            record.setOutput("done");
        }
        
        @Override
        public void afterCompletion(JobExecuteContext context, JobExecuteRecord record)
        {
            calls.add("after");
        }
    }
    
    /** A Daemon task that handles the items offered to its queue. */
    public static class QueueTask extends DaemonJobTask<String>
    {
        /**
         * Items the test offers here are what takeData hands to the daemon thread.
         */
        final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
        
        /**
         * Volatile because the test thread sets it while the daemon thread reads it.
         */
        volatile boolean blocking;
        
        final List<String> handled = new CopyOnWriteArrayList<String>();
        
        /**
         * Counts takeData calls, so a test can tell the thread has already looked for data.
         */
        final AtomicInteger takes = new AtomicInteger();
        
        @Override
        public void doTask(JobExecuteContext context, JobExecuteRecord record, String data)
        {
            handled.add(data);
        }
        
        @Override
        public String takeData() throws InterruptedException
        {
            takes.incrementAndGet();
            // poll returns null at once when the queue is empty, which sends the thread to wait
            // for data; take instead blocks until an item arrives.
            return blocking ? queue.take() : queue.poll();
        }
        
        @Override
        public boolean available(String data)
        {
            // Accepts every item, so each one taken reaches doTask.
            return true;
        }
    }
}
