/*
 * Runs one local IsmAlarmServer on a free port for the whole class and loads the alarm Spring
 * context after publishing that port as the ism.port system property. The tests then inspect the
 * reports the server received. Because the server and context are shared, each test uses a service
 * name unique to its run and filters reports by alarm id and service. That keeps reports from
 * other tests and from startup apart. stop closes the context, then the server, then clears the
 * property.
 */
package pw.jalvaro.common.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.huawei.sharedrive.thrift.alarm.AlarmAffairReport;

import ism.IsmAlarmServer;
import pw.jalvaro.common.alarm.common.ConcurrentAlarm;
import pw.jalvaro.common.alarm.common.DBExhaustAlarm;
import pw.jalvaro.common.cache.CacheClient;
import pw.jalvaro.common.job.JobExecuteContext;
import pw.jalvaro.common.job.JobExecuteRecord;

/**
 * Alarms reach the ISM server stand-in through the helper, the pool and the auto recovery job.
 */
public class AlarmTest
{
    /**
     * Shared by all tests, so reports from every test collect here; reports() filters them.
     */
    private static IsmAlarmServer ism;
    
    private static ClassPathXmlApplicationContext context;
    
    private static AlarmHelper helper;
    
    @BeforeClass
    public static void start() throws Exception
    {
        // Port 0 asks for any free port, so the real port is read back with getPort.
        ism = new IsmAlarmServer("127.0.0.1", 0).start();
        // Set before the context below is created, so ism.port already has a value while the
        // context loads.
        System.setProperty("ism.port", String.valueOf(ism.getPort()));
        context = new ClassPathXmlApplicationContext("spring/alarm.xml");
        helper = context.getBean("alarmHelper", AlarmHelper.class);
    }
    
    @AfterClass
    public static void stop()
    {
        context.close();
        ism.close();
        System.clearProperty("ism.port");
    }
    
    /** The reports the stand-in received for this alarm id and service, oldest first. */
    private static List<AlarmAffairReport> reports(String alarmId, String service)
    {
        // Matching both id and service separates this test's reports from others on the same
        // server; the order is that of getReports.
        List<AlarmAffairReport> found = new ArrayList<AlarmAffairReport>();
        for (AlarmAffairReport report : ism.getReports())
        {
            if (alarmId.equals(report.getM_strAlarmID()) && service.equals(report.getM_strServiceName()))
            {
                found.add(report);
            }
        }
        return found;
    }
    
    @Test
    public void alarmIsSentOnceThenRecovered()
    {
        // init recovered the listed alarm at startup
        assertEquals(AlarmType.RECOVER, reports("200001", "jalvaro-test").get(0).getM_iAlarmType());
        
        // A name unique to this run means the filter sees only reports this test caused.
        String service = "svc-" + System.nanoTime();
        // Built from a base alarm plus the values 100 and 120, which the parameter text asserted
        // below lists as 120 then 100.
        ConcurrentAlarm alarm = new ConcurrentAlarm(new ConcurrentAlarm("300001", AlarmType.ERROR, 2, service), 100, 120);
        helper.sendAlarm(alarm);
        // Sent twice on purpose: only one report is expected, so the repeat must be dropped.
        helper.sendAlarm(alarm);
        List<AlarmAffairReport> sent = reports("300001", service);
        assertEquals(1, sent.size());
        assertEquals(AlarmType.ERROR, sent.get(0).getM_iAlarmType());
        assertEquals(alarm.getHostName() + "," + service + ",120,100", sent.get(0).getM_strParamterValue());
        CacheClient cache = context.getBean("cacheClient", CacheClient.class);
        // The sent alarm is tracked in the cacheClient bean under getKey().
        assertNotNull(cache.getCache(alarm.getKey()));
        
        // The recovery uses a new object without 100 and 120, yet the recovery report asserted
        // below carries the same parameter text as the raised alarm.
        helper.sendRecoverAlarm(new ConcurrentAlarm("300001", AlarmType.ERROR, 2, service));
        sent = reports("300001", service);
        assertEquals(2, sent.size());
        assertEquals(AlarmType.RECOVER, sent.get(1).getM_iAlarmType());
        assertEquals(alarm.getHostName() + "," + service + ",120,100", sent.get(1).getM_strParamterValue());
        // A recovery report carries a positive restore time; a raised alarm carries 0, as the
        // local test below checks.
        assertTrue(sent.get(1).getM_lRestoreTime() > 0);
        // The cache entry is gone once the alarm is recovered.
        assertNull(cache.getCache(alarm.getKey()));
    }
    
    @Test
    public void autoRecoverTaskRecoversAfterTheCycle()
    {
        String service = "svc-" + System.nanoTime();
        // The last argument, 60000, is the age at which the task recovers the alarm: it is not
        // recovered when 0 ms old but is at 60001 ms.
        DBExhaustAlarm alarm = new DBExhaustAlarm("300002", AlarmType.ERROR, 1, service, 60000);
        // Set to now, so the first task run finds the alarm too recent and only the original
        // report exists.
        alarm.setLastAlarmTime(System.currentTimeMillis());
        helper.sendAlarm(alarm);
        AutoRecoverTask task = context.getBean("autoRecoverTask", AutoRecoverTask.class);
        // doTask is called directly, with a null argument to JobExecuteContext and no scheduler
        // involved.
        task.doTask(new JobExecuteContext(null), new JobExecuteRecord("test", "autoRecover"));
        assertEquals(1, reports("300002", service).size());
        
        // One millisecond past 60000 makes the alarm due for recovery.
        alarm.setLastAlarmTime(System.currentTimeMillis() - 60001);
        task.doTask(new JobExecuteContext(null), new JobExecuteRecord("test", "autoRecover"));
        // Run twice, yet exactly two reports must remain, the error and one recovery, so the
        // second run must not recover again.
        task.doTask(new JobExecuteContext(null), new JobExecuteRecord("test", "autoRecover"));
        List<AlarmAffairReport> sent = reports("300002", service);
        assertEquals(2, sent.size());
        assertEquals(AlarmType.RECOVER, sent.get(1).getM_iAlarmType());
    }
    
    @Test
    public void exhaustedPoolSendsAlarm() throws SQLException
    {
        // Holding the only connection makes the next getConnection wait and then time out.
        DataSource pool = context.getBean("smallDataSource", DataSource.class);
        Connection held = pool.getConnection();
        try
        {
            pool.getConnection();
            fail("the pool has one connection");
        }
        catch (SQLException e)
        {
            // The timeout text is the same keyword that the last test sets with
            // setExceptionKeyWord on its own pool.
            assertTrue(e.getMessage().contains("Timeout waiting for idle object"));
        }
        finally
        {
            // Released in finally, so the pool gets its connection back even when an assertion
            // fails.
            held.close();
        }
        List<AlarmAffairReport> sent = reports("200001", "jalvaro-test");
        // Only the latest report for 200001 is checked, because startup already sent a recovery
        // for the same pair.
        assertEquals(AlarmType.ERROR, sent.get(sent.size() - 1).getM_iAlarmType());
    }
    
    @Test
    public void localTrackingSwitchAndOtherPoolErrors() throws SQLException
    {
        // without the cache the helper remembers sent alarms in its own map
        AlarmHelper local = new AlarmHelper();
        local.setIsmIp("127.0.0.1");
        local.setIsmPort(ism.getPort());
        String service = "svc-" + System.nanoTime();
        ConcurrentAlarm alarm = new ConcurrentAlarm("300003", AlarmType.ERROR, 1, service);
        local.sendAlarm(alarm);
        local.sendAlarm(alarm);
        // Recovery clears the local record, so the send after it is reported again.
        local.sendRecoverAlarm(alarm);
        local.sendAlarm(alarm);
        List<AlarmAffairReport> sent = reports("300003", service);
        // First send, recovery and the send after it; the repeated second send was dropped.
        assertEquals(3, sent.size());
        // raised again after its recovery: the alarm's own type, no restore time
        assertEquals(AlarmType.ERROR, sent.get(2).getM_iAlarmType());
        assertEquals(0, sent.get(2).getM_lRestoreTime());
        // With alarm support switched off, the recovery below sends nothing and the count stays at
        // three.
        local.setSupportAlarm(false);
        local.sendRecoverAlarm(alarm);
        assertEquals(3, reports("300003", service).size());
        
        // a failure other than the exhausted pool sends nothing
        int exhaustReports = reports("200001", "jalvaro-test").size();
        AlarmAbleDataSource pool = new AlarmAbleDataSource();
        // Same URL as the small pool but a user that cannot log in, so getConnection fails for a
        // reason other than exhaustion.
        pool.setUrl(context.getBean("smallDataSource", AlarmAbleDataSource.class).getUrl());
        pool.setUsername("no-such-user");
        // The same keyword as the exhaustion case, so the only difference from the alarming case
        // is the error text.
        pool.setExceptionKeyWord("Timeout waiting for idle object");
        pool.setAlarmHelper(helper);
        try
        {
            pool.getConnection();
            fail("unknown user");
        }
        catch (SQLException e)
        {
            // The count for 200001 must be unchanged, showing the login failure raised no alarm.
            assertEquals(exhaustReports, reports("200001", "jalvaro-test").size());
        }
        finally
        {
            // Closed in finally, since this pool was created here and not by the Spring context.
            pool.close();
        }
    }
}
