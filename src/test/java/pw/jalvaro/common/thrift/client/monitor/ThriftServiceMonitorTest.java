/*
 * Checks that leader election and the node monitor work together over an embedded ZooKeeper. Each
 * process() call builds a separate Spring context with its own ZooKeeper session, which acts as a
 * second process. The first test stores two echo servers as service nodes and waits for the leader
 * to list them under ALIVE. It then closes the leader and expects the other context to take over.
 * After that it stops and restarts one server, and checks that both the ALIVE children and the
 * transport pool follow. The second test checks that a monitor which has been stopped does not
 * touch the children another leader published, even across reconnects.
 */
package pw.jalvaro.common.thrift.client.monitor;

import static org.junit.Assert.assertEquals;
import static pw.jalvaro.test.Poll.waitFor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;

import org.apache.curator.test.TestingServer;
import org.apache.thrift.TException;
import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.huawei.sharedrive.thrift.echo.ChechService;

import pw.jalvaro.common.config.service.ConfigManager;
import pw.jalvaro.common.monitor.domain.ServiceNode;
import pw.jalvaro.common.monitor.service.ServiceNodeService;
import pw.jalvaro.common.monitor.thrift.server.ChechServiceImpl;
import pw.jalvaro.common.thrift.client.HeartBeatClient;
import pw.jalvaro.common.thrift.client.TransportBuilder;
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
    /**
     * Same cluster type as node() gives the stored nodes, so the monitor mirrors them here.
     */
    private static final String ALIVE = "/jalvaro/monitor/alive/monitortest";
    /**
     * Created inside each test and closed in stop(), so every test starts with an empty ZooKeeper
     * and fresh servers.
     */
    private TestingServer zk;
    private ThriftTestServer a, b;
    private final List<ClassPathXmlApplicationContext> contexts = new ArrayList<ClassPathXmlApplicationContext>();
    
    @After
    public void stop() throws Exception
    {
        // Contexts close first, while ZooKeeper is still up, so their sessions and locks end
        // normally before the server goes away.
        for (ClassPathXmlApplicationContext context : contexts)
        {
            context.close();
        }
        a.close();
        b.close();
        zk.close();
    }
    
    private static ThriftTestServer echoServer(int port) throws Exception
    {
        return new ThriftTestServer(port, "ChechService",
            new ChechService.Processor<ChechService.Iface>(new ChechServiceImpl()));
    }
    
    private ClassPathXmlApplicationContext process()
    {
        // A new context per call means a new ZooKeeper session, so each one is a separate lock
        // contender.
        contexts.add(new ClassPathXmlApplicationContext("spring/thrift-monitor.xml"));
        return contexts.get(contexts.size() - 1);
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
    
    private static List<String> children(ClassPathXmlApplicationContext context, String path) throws Exception
    {
        List<String> children = new ArrayList<String>(
            context.getBean(ZookeeperServer.class).getClient().getChildren().forPath(path));
        // Sorted so the list can be compared with the sorted result of addresses().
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
    
    /** The sorted ports of two transports held at once; -1 for one that does not answer its echo. */
    private static List<Integer> twoTransports(TTransportManager manager) throws Exception
    {
        List<Integer> ports = new ArrayList<Integer>();
        // Both are taken before either is closed, so the pool must give out two connections at
        // once, not reuse one; with both servers live the sorted result is both ports, and with
        // only a live it is a's port twice.
        TTransportWrapper[] held = {(TTransportWrapper)manager.getTransport(), (TTransportWrapper)manager.getTransport()};
        for (TTransportWrapper transport : held)
        {
            try
            {
                new HeartBeatClient(transport, "ChechService").echo();
                ports.add(transport.getAddress().getPort());
            }
            catch (TException e)
            {
                // A failed echo gives -1 instead of throwing, so waitFor can keep polling until
                // the pool has moved off a dead server.
                ports.add(-1);
            }
            transport.close();
        }
        Collections.sort(ports);
        return ports;
    }
    
    @Test
    public void leaderMirrorsLiveNodesAndPoolFollows() throws Exception
    {
        zk = new TestingServer();
        // Set before process(), since each context reads zk.connect when it is built.
        System.setProperty("zk.connect", zk.getConnectString());
        a = echoServer(0);
        b = echoServer(0);
        ClassPathXmlApplicationContext first = process();
        ClassPathXmlApplicationContext second = process();
        // Two children under the lock path means both contexts joined the election before any work
        // starts.
        assertEquals(2, children(second, "/jalvaro/monitor/lock").size());
        // Removes rows of this cluster type left in the database by earlier runs, so only m-a and
        // m-b are mirrored.
        new JdbcTemplate(first.getBean("dataSource", javax.sql.DataSource.class))
            .update("DELETE FROM service_node WHERE cluster_type = ?", "monitortest");
        first.getBean(ServiceNodeService.class).createServiceNode(node("m-a", a.getPort()));
        first.getBean(ServiceNodeService.class).createServiceNode(node("m-b", b.getPort()));
        // Writes the monitor.node.change key after both nodes are stored; the wait below then
        // expects the leader to list both addresses.
        first.getBean(ConfigManager.class).setConfig("monitor.node.change", "");
        waitFor(addresses(a, b), () -> children(second, ALIVE));
        
        // the leader leaves: the other process takes over
        first.close();
        // The first context's session ends on close, its lock child goes away, and the one left
        // belongs to the new leader.
        waitFor(1, () -> children(second, "/jalvaro/monitor/lock").size());
        TTransportManager manager = second.getBean(TTransportManager.class);
        List<Integer> ports = Arrays.asList(a.getPort(), b.getPort());
        Collections.sort(ports);
        // The pool of the new leader must give out connections to both live servers.
        waitFor(ports, () -> twoTransports(manager));
        
        // b comes back on the same port later, so its address under ALIVE is the same one as
        // before.
        int port = b.getPort();
        b.close();
        waitFor(addresses(a), () -> children(second, ALIVE));
        // With b gone, both held transports must reach a.
        waitFor(Arrays.asList(a.getPort(), a.getPort()), () -> twoTransports(manager));
        
        b = echoServer(port);
        waitFor(addresses(a, b), () -> children(second, ALIVE));
    }
    
    @Test
    public void stoppedMonitorLeavesTheChildrenAtReconnect() throws Exception
    {
        zk = new TestingServer();
        System.setProperty("zk.connect", zk.getConnectString());
        a = echoServer(0);
        b = echoServer(0);
        ClassPathXmlApplicationContext context = process();
        CuratorFramework client = context.getBean(ZookeeperServer.class).getClient();
        // The monitor is built by hand with its own cluster root, so the context's own monitor
        // never touches these children.
        ThriftServiceMonitorConfig config = new ThriftServiceMonitorConfig();
        config.setName("stoptest");
        config.setClusterType("stoptest");
        config.setClusterRoot("/jalvaro/monitor/alive/stoptest");
        ThriftServiceMonitor monitor = new ThriftServiceMonitor();
        monitor.setConfig(config);
        monitor.setServiceNodeService(context.getBean(ServiceNodeService.class));
        monitor.setTransportBuilder(context.getBean(TransportBuilder.class));
        monitor.setZkClient(client);
        monitor.start();
        // Stopped right after start, as it is when leadership is lost.
        monitor.stop();
        // published by the monitor of the next leader
        client.create().forPath("/jalvaro/monitor/alive/stoptest/127.0.0.1:" + a.getPort());
        BlockingQueue<ConnectionState> states = new LinkedBlockingQueue<ConnectionState>();
        // Added after stop() so every SUSPENDED and RECONNECTED event is recorded; poll gives null
        // after 15 seconds and fails the assertion.
        client.getConnectionStateListenable().addListener((c, state) -> states.add(state));
        // listeners get one event at a time: at the second reconnect, all have seen the first
        for (int i = 0; i < 2; i++)
        {
            // Restarting the server drops every session connection, and the client then
            // reconnects.
            zk.restart();
            assertEquals(ConnectionState.SUSPENDED, states.poll(15, TimeUnit.SECONDS));
            assertEquals(ConnectionState.RECONNECTED, states.poll(15, TimeUnit.SECONDS));
        }
        // After two reconnects the foreign child is still the only one, so the stopped monitor did
        // not rewrite the root.
        assertEquals(addresses(a), children(context, "/jalvaro/monitor/alive/stoptest"));
    }
}
