/*
 * Runs two Spring contexts built from the same config.xml against one in-process ZooKeeper, to
 * check that a value set through one context's ConfigManager reaches listeners registered in the
 * other. Each test gets a fresh TestingServer, whose connect string reaches both contexts through
 * the zk.connect system property, and stop closes the contexts before the server. Delivery happens
 * on other threads, so listeners record what arrives in a queue or reference, and the tests wait
 * on those with timeouts instead of checking at once.
 */
package pw.jalvaro.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static pw.jalvaro.test.Poll.waitFor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import pw.jalvaro.common.config.service.ConfigListener;
import pw.jalvaro.common.config.service.ConfigManager;
import pw.jalvaro.core.zk.ZookeeperServer;

/**
 * Two processes (contexts) share their configuration in ZooKeeper.
 */
public class ConfigManagerTest
{
    private TestingServer zk;
    
    private ClassPathXmlApplicationContext one;
    
    private ClassPathXmlApplicationContext two;
    
    @Before
    public void start() throws Exception
    {
        zk = new TestingServer();
        // Set before either context is created, so both connect to this test's own server.
        System.setProperty("zk.connect", zk.getConnectString());
        one = new ClassPathXmlApplicationContext("spring/config.xml");
        two = new ClassPathXmlApplicationContext("spring/config.xml");
    }
    
    @After
    public void stop() throws Exception
    {
        // The contexts close before the server, so their clients are never left open against a
        // stopped server.
        one.close();
        two.close();
        zk.close();
    }
    
    /** A listener that queues "key=value" for each change. */
    private static ConfigListener recorder(final BlockingQueue<String> changes)
    {
        return new ConfigListener()
        {
            @Override
            public void configChanged(String key, Object obj)
            {
                // The value's toString forms the entry, so setConfig("uploadLimit", 42) arrives as
                // "uploadLimit=42"; add on an unbounded LinkedBlockingQueue never blocks the
                // notifying thread.
                changes.add(key + "=" + obj);
            }
        };
    }
    
    @Test
    public void configSetInOneProcessReachesAnother() throws Exception
    {
        BlockingQueue<String> changes = new LinkedBlockingQueue<String>();
        two.getBean(ConfigManager.class).registListener(recorder(changes));
        one.getBean(ConfigManager.class).setConfig("uploadLimit", 42);
        // poll waits up to 10 s and returns null on timeout, and null fails the equality.
        assertEquals("uploadLimit=42", changes.poll(10, TimeUnit.SECONDS));
    }
    
    @Test
    public void setConfigFailsWithoutZooKeeper()
    {
        // With one's ZooKeeper client shut down, setConfig must throw IllegalStateException rather
        // than keep the value only locally.
        one.getBean(ZookeeperServer.class).destroy();
        assertThrows(IllegalStateException.class, () -> one.getBean(ConfigManager.class).setConfig("uploadLimit", 42));
    }
    
    @Test
    public void lastOfQuickSuccessiveChangesReachesAnother() throws Exception
    {
        final AtomicReference<Object> last = new AtomicReference<Object>();
        // Only the most recent value is kept, so intermediate deliveries may be overwritten or
        // skipped without failing the test.
        two.getBean(ConfigManager.class).registListener((key, obj) -> last.set(obj));
        ConfigManager manager = one.getBean(ConfigManager.class);
        for (int burst = 0; burst < 40; burst++)
        {
            for (int i = 0; i < 10; i++)
            {
                // Burst b sets b*10 through b*10+9, so burst 3 sends 30..39, and 39 must be the
                // value that finally arrives.
                manager.setConfig("burst", burst * 10 + i);
            }
            // Polls until the other context has seen the burst's last value. Quick successive
            // writes may merge, but the final one must never be lost.
            waitFor(burst * 10 + 9, last::get);
        }
    }
    
    @Test
    public void changesReachEveryListenerUntilUnregistered() throws Exception
    {
        BlockingQueue<String> changes = new LinkedBlockingQueue<String>();
        BlockingQueue<String> later = new LinkedBlockingQueue<String>();
        ConfigManager manager = two.getBean(ConfigManager.class);
        manager.registListener(new ConfigListener()
        {
            @Override
            public void configChanged(String key, Object obj)
            {
                // Registered first, so the two recorders after it show that one listener's
                // exception does not stop delivery to the rest.
                throw new IllegalStateException("a failing listener");
            }
        });
        ConfigListener first = recorder(changes);
        manager.registListener(first);
        manager.registListener(recorder(later));
        one.getBean(ConfigManager.class).setConfig("mode", "a");
        assertEquals("mode=a", changes.poll(10, TimeUnit.SECONDS));
        assertEquals("mode=a", later.poll(10, TimeUnit.SECONDS));
        
        // a changed value reaches the listeners again; an unregistered one hears no more
        manager.unRegistListener(first);
        one.getBean(ConfigManager.class).setConfig("mode", "b");
        assertEquals("mode=b", later.poll(10, TimeUnit.SECONDS));
        // mode=b already reached later, so the change was delivered; the unregistered recorder got
        // nothing within 100 ms.
        assertNull(changes.poll(100, TimeUnit.MILLISECONDS));
    }
}
