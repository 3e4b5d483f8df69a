/*
 * Registers a fake Tomcat thread-pool MBean whose busy count the test sets, and serves a Thrift
 * alarm service that queues every report it gets. The Spring context is built only after the alarm
 * port is published, so the monitor sends its alarms to this server. Each run() sets the busy
 * count and runs one monitor task. The test then checks the job record and which alarms arrive.
 * Setup and teardown register and remove the MBean for each test, so the fixed name never clashes.
 */
package pw.jalvaro.common.tomcat.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.huawei.sharedrive.thrift.alarm.AlarmAffairReport;
import com.huawei.sharedrive.thrift.alarm.CSE_ALARM_PUT_RETURN;
import com.huawei.sharedrive.thrift.alarm.CseAlarmService;

import pw.jalvaro.common.alarm.AlarmType;
import pw.jalvaro.common.alarm.common.ConcurrentAlarm;
import pw.jalvaro.common.job.JobExecuteRecord;

/**
 * TomcatMonitor (spring/tomcat-monitor.xml) reads a Tomcat-like thread pool MBean and reports to an
 * alarm server served here as AlarmServiceClient calls it (plain socket, binary protocol).
 */
public class TomcatMonitorTest
{
    /**
     * Used to register in start() and to remove in stop(), so the next test can register the same
     * name again.
     */
    private static final String THREAD_POOL = "Catalina:type=ThreadPool,name=\"http-nio-8080\"";
    
    /** Tomcat's thread pool attribute read by the monitor; Tomcat names it in lower case. */
    public interface ThreadPoolMBean
    {
        /**
         * StandardMBean drops the "get" prefix, so this getter exposes the attribute
         * "currentThreadsBusy".
         */
        int getcurrentThreadsBusy();
    }
    
    /**
     * Written by the test thread and read by the MBean lambda when the monitor queries JMX.
     */
    private volatile int busy;
    /**
     * Filled by the server's worker threads and read by the test with a timed poll.
     */
    private final BlockingQueue<AlarmAffairReport> reports = new LinkedBlockingQueue<AlarmAffairReport>();
    private TServerSocket socket;
    private TServer server;
    private ClassPathXmlApplicationContext context;
    
    @Before
    public void start() throws Exception
    {
        ManagementFactory.getPlatformMBeanServer().registerMBean(
            new StandardMBean((ThreadPoolMBean)() -> busy, ThreadPoolMBean.class), new ObjectName(THREAD_POOL));
        socket = new TServerSocket(new InetSocketAddress("127.0.0.1", 0));
        server = new TThreadPoolServer(new TThreadPoolServer.Args(socket).processor(
            new CseAlarmService.Processor<CseAlarmService.Iface>(report -> {
                reports.add(report);
                return CSE_ALARM_PUT_RETURN.ALARM_PUT_RETURN_OK;
            })));
        Thread thread = new Thread(server::serve, "alarm-test-server");
        thread.setDaemon(true);
        thread.start();
        while (!server.isServing())
        {
            Thread.sleep(10);
        }
        // Must be set before the context is built so the alarm client resolves this port.
        System.setProperty("alarm.port", String.valueOf(socket.getServerSocket().getLocalPort()));
        context = new ClassPathXmlApplicationContext("spring/tomcat-monitor.xml");
    }
    
    @After
    public void stop() throws Exception
    {
        context.close();
        server.stop();
        socket.close();
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(THREAD_POOL));
    }
    
    private JobExecuteRecord run(int value)
    {
        busy = value;
        JobExecuteRecord record = new JobExecuteRecord("test", "tomcatMonitor");
        // Runs one task as the job scheduler would; the record collects its success flag and
        // output.
        context.getBean(TomcatMonitor.class).doTask(null, record);
        return record;
    }
    
    @Test
    public void busyThreadsRaiseAlarmOnceAndRecover() throws Exception
    {
        String host = context.getBean(ConcurrentAlarm.class).getHostName();
        // 120 is above the threshold 100 that the parameter string reports, so an ERROR alarm is
        // raised.
        JobExecuteRecord record = run(120);
        assertTrue(record.isSuccess());
        assertEquals("concurrent: 120", record.getOutput());
        AlarmAffairReport report = reports.poll(5, TimeUnit.SECONDS);
        assertEquals("jalvaro-test-concurrent", report.getM_strAlarmID());
        assertEquals(AlarmType.ERROR, report.getM_iAlarmType());
        assertEquals(host + ",tomcat,120,100", report.getM_strParamterValue());
        
        // raised once; between retrieval and threshold nothing is sent
        run(130);
        run(90);
        assertNull(reports.poll(300, TimeUnit.MILLISECONDS));
        
        // 80 is at or below the recovery value, so a RECOVER is sent that repeats the raising
        // value 120 and threshold 100.
        run(80);
        report = reports.poll(5, TimeUnit.SECONDS);
        assertEquals(AlarmType.RECOVER, report.getM_iAlarmType());
        assertEquals(host + ",tomcat,120,100", report.getM_strParamterValue());
        assertTrue(report.getM_lRestoreTime() > 0);
        
        // an unreadable value makes a failed run that sends nothing
        context.getBean(TomcatMonitor.class).setAttribute("maxThreads");
        record = run(200);
        assertFalse(record.isSuccess());
        assertNull(reports.poll(300, TimeUnit.MILLISECONDS));
    }
}
