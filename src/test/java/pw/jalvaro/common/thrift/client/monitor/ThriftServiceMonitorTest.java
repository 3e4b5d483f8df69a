package pw.jalvaro.common.thrift.client.monitor;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.huawei.sharedrive.thrift.echo.ChechService;

import pw.jalvaro.common.config.service.ConfigManager;
import pw.jalvaro.common.monitor.domain.ServiceNode;
import pw.jalvaro.common.monitor.service.ServiceNodeService;
import pw.jalvaro.common.monitor.thrift.server.ChechServiceImpl;
import pw.jalvaro.common.thrift.client.HeartBeatClient;
import pw.jalvaro.common.thrift.client.pool.TTransportManager;
import pw.jalvaro.common.thrift.client.pool.TTransportWrapper;
import pw.jalvaro.core.zk.ZookeeperServer;
import pw.jalvaro.test.ThriftTestServer;

/**
 * Two processes (two contexts of spring/thrift-monitor.xml, each with its own ZooKeeper session) elect
 * one leader, whose monitor mirrors the live echo servers under the cluster root.
 */
public class ThriftServiceMonitorTest
{
    private static final String ALIVE = "/jalvaro/monitor/alive/monitortest";
    
    private TestingServer zk;
    
    private ThriftTestServer a, b;
    
    private final List<ClassPathXmlApplicationContext> contexts = new ArrayList<ClassPathXmlApplicationContext>();
    
    private static ThriftTestServer echoServer(int port) throws Exception
    {
        return new ThriftTestServer(port, "ChechService",
            new ChechService.Processor<ChechService.Iface>(new ChechServiceImpl()));
    }
    
    @Before
    public void start() throws Exception
    {
        zk = new TestingServer();
        System.setProperty("zk.connect", zk.getConnectString());
        a = echoServer(0);
        b = echoServer(0);
    }
    
    @After
    public void stop() throws Exception
    {
        for (ClassPathXmlApplicationContext context : contexts)
        {
            context.close();
        }
        a.close();
        b.close();
        zk.close();
    }
    
    private ClassPathXmlApplicationContext process()
    {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("spring/thrift-monitor.xml");
        contexts.add(context);
        return context;
    }
    
    private static ServiceNode node(String name, int port)
    {
        ServiceNode node = new ServiceNode();
        node.setClusterType("monitortest");
        node.setClusterId(1);
        node.setName(name);
        node.setManagerIp("127.0.0.1");
        node.setManagerPort(String.valueOf(port));
        return node;
    }
    
    private static <T> T waitFor(T expected, Callable<T> actual) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        T value = actual.call();
        while (!expected.equals(value) && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
            value = actual.call();
        }
        assertEquals(expected, value);
        return value;
    }
    
    private static List<String> children(ClassPathXmlApplicationContext context, String path) throws Exception
    {
        CuratorFramework client = context.getBean(ZookeeperServer.class).getClient();
        List<String> children = new ArrayList<String>(client.getChildren().forPath(path));
        Collections.sort(children);
        return children;
    }
    
    private static List<String> addresses(ThriftTestServer... servers)
    {
        List<String> addresses = new ArrayList<String>();
        for (ThriftTestServer server : servers)
        {
            addresses.add("127.0.0.1:" + server.getPort());
        }
        Collections.sort(addresses);
        return addresses;
    }
    
    /** The ports of two transports held at once, each answering its echo. */
    private static List<Integer> twoTransports(TTransportManager manager) throws Exception
    {
        List<Integer> ports = new ArrayList<Integer>();
        TTransportWrapper first = (TTransportWrapper)manager.getTransport();
        TTransportWrapper second = (TTransportWrapper)manager.getTransport();
        try
        {
            for (TTransportWrapper transport : new TTransportWrapper[] {first, second})
            {
                new HeartBeatClient(transport, "ChechService").echo();
                ports.add(transport.getAddress().getPort());
            }
        }
        catch (org.apache.thrift.TException e)
        {
            ports.add(-1);
        }
        finally
        {
            first.close();
            second.close();
        }
        Collections.sort(ports);
        return ports;
    }
    
    @Test
    public void leaderMirrorsLiveNodesAndPoolFollows() throws Exception
    {
        ClassPathXmlApplicationContext first = process();
        final ClassPathXmlApplicationContext second = process();
        assertEquals(2, children(second, "/jalvaro/monitor/lock").size());
        new JdbcTemplate(first.getBean("dataSource", javax.sql.DataSource.class))
            .update("DELETE FROM service_node WHERE cluster_type = ?", "monitortest");
        ServiceNodeService service = first.getBean(ServiceNodeService.class);
        service.createServiceNode(node("m-a", a.getPort()));
        service.createServiceNode(node("m-b", b.getPort()));
        first.getBean(ConfigManager.class).setConfig("monitor.node.change", "");
        waitFor(addresses(a, b), () -> children(second, ALIVE));
        
        // the leader leaves: the other process takes over
        first.close();
        waitFor(1, () -> children(second, "/jalvaro/monitor/lock").size());
        TTransportManager manager = second.getBean(TTransportManager.class);
        waitFor(Arrays.asList(Math.min(a.getPort(), b.getPort()), Math.max(a.getPort(), b.getPort())),
            () -> twoTransports(manager));
        
        int port = b.getPort();
        b.close();
        waitFor(addresses(a), () -> children(second, ALIVE));
        waitFor(Arrays.asList(a.getPort(), a.getPort()), () -> twoTransports(manager));
        
        b = echoServer(port);
        waitFor(addresses(a, b), () -> children(second, ALIVE));
    }
}
