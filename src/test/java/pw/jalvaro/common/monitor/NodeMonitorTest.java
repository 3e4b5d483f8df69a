/*
 * Tests the node health probes and the periodic node monitor, with its local caches and load
 * balancer, against an HTTP server, a Thrift echo server and an embedded ZooKeeper, all local.
 * Before the monitor context starts, service nodes and one resource group are written to the
 * database through a separate store context, so the monitor's first load already sees them. The
 * probe test calls HttpMonitor and ThriftMonitor directly and checks the run status and
 * description they set. The periodic test drives MonitorLocalCacheProducer by hand, raises
 * node-change events through ConfigManager, and polls the consumer and InnerLoadbalance until each
 * change shows up.
 */
package pw.jalvaro.common.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pw.jalvaro.test.Poll.waitFor;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.huawei.sharedrive.thrift.echo.ChechService;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import pw.jalvaro.common.config.service.ConfigManager;
import pw.jalvaro.common.monitor.domain.ServiceNode;
import pw.jalvaro.common.monitor.manager.InnerLoadbalance;
import pw.jalvaro.common.monitor.manager.MonitorLocalCacheConsumer;
import pw.jalvaro.common.monitor.manager.MonitorLocalCacheProducer;
import pw.jalvaro.common.monitor.manager.ZKConfigStatic;
import pw.jalvaro.common.monitor.method.HttpMonitor;
import pw.jalvaro.common.monitor.method.ThriftMonitor;
import pw.jalvaro.common.monitor.service.ServiceNodeService;
import pw.jalvaro.common.monitor.thrift.server.ChechServiceImpl;
import pw.jalvaro.test.ThriftTestServer;

/**
 * The HTTP and Thrift probes, and the periodic monitor of spring/node-monitor.xml with its consumers,
 * against an HTTP server (/ok and /Up answer 200, other paths 503) and an echo server on 127.0.0.1.
 */
public class NodeMonitorTest
{
    private static TestingServer zk;
    private static HttpServer http;
    private static ThriftTestServer echo;
    private static ClassPathXmlApplicationContext context;
    
    @BeforeClass
    public static void start() throws Exception
    {
        zk = new TestingServer();
        System.setProperty("zk.connect", zk.getConnectString());
        // Port 0 gives a free port; the monitored nodes reach this server through their service
        // address, not their manager IP.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A length of -1 sends headers with no body; only /ok and /Up, with that exact case,
            // report healthy.
            exchange.sendResponseHeaders("/ok".equals(path) || "/Up".equals(path) ? 200 : 503, -1);
            exchange.close();
        });
        http.start();
        // The echo server's port becomes the manager port of the Thrift nodes.
        echo = new ThriftTestServer(0, "ChechService", new ChechService.Processor<ChechService.Iface>(new ChechServiceImpl()));
        
        // the nodes are in the table before the application starts
        ClassPathXmlApplicationContext store = new ClassPathXmlApplicationContext("spring/job-store.xml");
        JdbcTemplate jdbc = new JdbcTemplate(store.getBean("dataSource", javax.sql.DataSource.class));
        // Clears rows a previous run left for these cluster types and for group 71, so the counts
        // asserted later start from a known state.
        jdbc.update("DELETE FROM service_node WHERE cluster_type IN ('ufm', 'uam')");
        jdbc.update("DELETE FROM resource_group_node WHERE resource_group_id = ?", 71);
        jdbc.update("DELETE FROM resource_group WHERE id = ?", 71);
        // Group 71 sits in region 5 and holds the node dss-x, which the consumer later resolves by
        // region and by group id.
        jdbc.update("INSERT INTO resource_group (id, manage_port, region_id) VALUES (?, ?, ?)", 71, 6443, 5);
        jdbc.update("INSERT INTO resource_group_node (resource_group_id, name, manager_ip) VALUES (?, ?, ?)", 71,
            "dss-x", "127.0.0.51");
        ServiceNodeService service = store.getBean(ServiceNodeService.class);
        // ufm-a checks /ok and ufm-b checks /down, so a monitor run keeps the first online and
        // turns the second offline.
        service.createServiceNode(httpNode("ufm-a", "127.0.0.41", "/ok"));
        service.createServiceNode(httpNode("ufm-b", "127.0.0.42", "/down"));
        service.createServiceNode(thriftNode("uam-a", echo.getPort()));
        // The store context is closed before the monitor context is built on the same database and
        // ZooKeeper.
        store.close();
        context = new ClassPathXmlApplicationContext("spring/node-monitor.xml");
    }
    
    @AfterClass
    public static void stop() throws Exception
    {
        context.close();
        echo.close();
        http.stop(0);
        zk.close();
    }
    
    /**
     * An HTTP node is a Thrift node with port 8443, retyped as ufm; the distinct manager IP is
     * what the caches and load balancer key on.
     */
    private static ServiceNode httpNode(String name, String managerIp, String checkPath)
    {
        ServiceNode node = thriftNode(name, 8443);
        node.setClusterType("ufm");
        node.setManagerIp(managerIp);
        node.setServiceAddr("http://127.0.0.1:" + http.getAddress().getPort());
        node.setCheckPath(checkPath);
        return node;
    }
    
    private static ServiceNode thriftNode(String name, int port)
    {
        ServiceNode node = new ServiceNode();
        node.setClusterType("uam");
        node.setClusterId(1);
        node.setName(name);
        node.setManagerIp("127.0.0.1");
        node.setManagerPort(String.valueOf(port));
        // An update time of 1 lets the probe tests prove that a probe wrote a newer time.
        node.setRunStatusUpdateTime(1L);
        return node;
    }
    
    @Test
    public void probesSetRunStatus() throws Exception
    {
        ServiceNode up = new HttpMonitor().monitor(httpNode("h-1", "127.0.0.41", "/ok"), "rest", 2000);
        assertEquals(ServiceNode.STATUS_ONLINE, up.getRunStatus());
        // The description is a JSON object mapping the probed URL, service address plus check
        // path, to its result.
        assertEquals("{\"" + up.getServiceAddr() + "/ok\":true}", up.getRunStatusDesc());
        assertTrue(up.getRunStatusUpdateTime() > 1L);
        ServiceNode down = new HttpMonitor().monitor(httpNode("h-2", "127.0.0.42", "/down"), "rest", 2000);
        assertEquals(ServiceNode.STATUS_OFFLINE, down.getRunStatus());
        assertEquals("{\"" + down.getServiceAddr() + "/down\":false}", down.getRunStatusDesc());
        assertEquals(ServiceNode.STATUS_ONLINE, new HttpMonitor().monitor(httpNode("h-3", "127.0.0.43", "/Up"), "rest", 2000).getRunStatus());
        
        // https: the server's certificate must be in the JVM's trust store
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The same PKCS12 file serves as the HTTPS server's key store and, further down, as the
        // client's trust store.
        try (InputStream in = getClass().getResourceAsStream("/ssl/rest-test.p12"))
        {
            store.load(in, "rest-test-pass".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "rest-test-pass".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        https.start();
        ServiceNode secure = httpNode("s-1", "127.0.0.44", "/ok");
        secure.setServiceAddr("https://127.0.0.1:" + https.getAddress().getPort());
        // With no trust store configured, the self-signed certificate is rejected and the probe
        // reports offline.
        assertEquals(ServiceNode.STATUS_OFFLINE, new HttpMonitor().monitor(secure, "rest", 2000).getRunStatus());
        // These JVM properties are set only around the second probe and cleared in finally, so
        // other tests keep the default trust store.
        System.setProperty("javax.net.ssl.trustStore", new File(getClass().getResource("/ssl/rest-test.p12").toURI()).getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "rest-test-pass");
        try
        {
            assertEquals(ServiceNode.STATUS_ONLINE, new HttpMonitor().monitor(secure, "rest", 2000).getRunStatus());
        }
        finally
        {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            https.stop(0);
        }
        
        ServiceNode node = new ThriftMonitor().monitor(thriftNode("t-1", echo.getPort()), "thrift", 2000);
        assertEquals(ServiceNode.STATUS_ONLINE, node.getRunStatus());
        // For Thrift the description is keyed by the probed port.
        assertEquals("{\"" + echo.getPort() + "\":true}", node.getRunStatusDesc());
        assertTrue(node.getRunStatusUpdateTime() > 1L);
        int closed;
        try (ServerSocket socket = new ServerSocket(0))
        {
            closed = socket.getLocalPort();
        }
        // The manager port is closed but the inner address points at the echo server, so the
        // result depends on the probe type passed.
        node = thriftNode("t-2", closed);
        node.setInnerAddr("127.0.0.1");
        node.setInnerPort(String.valueOf(echo.getPort()));
        // "innerThrift" probes the inner address and port and succeeds; "thrift" probes the closed
        // manager port and fails.
        assertEquals(ServiceNode.STATUS_ONLINE, new ThriftMonitor().monitor(node, "innerThrift", 2000).getRunStatus());
        assertEquals(ServiceNode.STATUS_OFFLINE, new ThriftMonitor().monitor(node, "thrift", 2000).getRunStatus());
    }
    
    @Test
    public void periodicMonitorMarksFailedNodeOfflineAndConsumersAvoidIt() throws Exception
    {
        final ServiceNodeService service = context.getBean(ServiceNodeService.class);
        final MonitorLocalCacheConsumer consumer = context.getBean(MonitorLocalCacheConsumer.class);
        final InnerLoadbalance inner = context.getBean(InnerLoadbalance.class);
        // Both ufm nodes count as normal before any monitor run.
        assertEquals(2, consumer.getNodeList("ufm").getAllNormalNodes().size());
        
        // A direct call runs one monitor pass without waiting for a schedule; the results reach
        // the database and the caches asynchronously, hence the polling below.
        context.getBean(MonitorLocalCacheProducer.class).doTask(null, null);
        waitFor(ServiceNode.STATUS_OFFLINE, () -> service.getServicetNode(1, "ufm-b", "ufm").getRunStatus());
        assertEquals(ServiceNode.STATUS_ONLINE, service.getServicetNode(1, "ufm-a", "ufm").getRunStatus());
        assertTrue(service.getServicetNode(1, "ufm-b", "ufm").getRunStatusDesc().contains("/down\":false"));
        
        // Only ufm-a remains normal, so every pick below must return it and its IP.
        waitFor(1, () -> consumer.getNodeList("ufm").getAllNormalNodes().size());
        waitFor(true, () -> inner.checkSerivceIsActicve("ufm", "127.0.0.41")
            && !inner.checkSerivceIsActicve("ufm", "127.0.0.42"));
        for (int i = 0; i < 10; i++)
        {
            assertEquals("ufm-a", consumer.getBestUFMService().getName());
            assertEquals("127.0.0.41", inner.getUFMServiceIP());
        }
        assertEquals("uam-a", consumer.getBestUAMService().getName());
        waitFor("127.0.0.1", () -> inner.getUAMServiceIP());
        // a failed call takes the node out; a load balancer starting now reads the list from ZooKeeper
        inner.updateNodeForThriftFailed("uam", "127.0.0.1");
        // A failed Thrift call takes the only uam node out of this load balancer, leaving no IP to
        // hand out.
        assertNull(inner.getUAMServiceIP());
        // A second load balancer with the same ZooKeeper settings and service list still returns
        // the node, so the failure changed only the first one's local state.
        InnerLoadbalance started = new InnerLoadbalance();
        started.setZookeeperServer(inner.getZookeeperServer());
        started.setZkRoot(inner.getZkRoot());
        started.setServiceList(inner.getServiceList());
        started.init();
        assertEquals("127.0.0.1", started.getUAMServiceIP());
        assertEquals("dss-x", consumer.getBestDSSServiceByRegionId(5).getName());
        assertEquals("dss-x", consumer.getBestDSSServiceByGroupId(71).getName());
        // Marking the dss node failed removes it from lookups by its region.
        consumer.updateNodeForThriftFailed("dss", 71, "127.0.0.51");
        assertNull(consumer.getBestDSSServiceByRegionId(5));
        
        // when every ufm node has failed, the consumer still answers from the offline ones
        consumer.updateNodeForThriftFailed("ufm", 0, "127.0.0.41");
        // With ufm-a also failed no ufm node is normal, yet the next line still gets a ufm node
        // from the offline ones.
        assertEquals(0, consumer.getNodeList("ufm").getAllNormalNodes().size());
        assertEquals("ufm", consumer.getBestUFMService().getClusterType());
        
        // a node synced at run time reaches the load balancer with the producer's next run
        service.createServiceNode(httpNode("ufm-c", "127.0.0.43", "/ok"));
        // Writing the node-change key makes the consumer reload nodes from the database; the new
        // node appears under the key cluster type, underscore, manager IP.
        context.getBean(ConfigManager.class).setConfig(ZKConfigStatic.ZK_MONITOR_NODE_CHANGE, "");
        waitFor(true, () -> null != consumer.getNodeList("ufm").getNode("ufm_127.0.0.43"));
        context.getBean(MonitorLocalCacheProducer.class).doTask(null, null);
        waitFor(true, () -> inner.checkSerivceIsActicve("ufm", "127.0.0.43"));
        
        // every status change of one run reaches the consumer
        for (int i = 4; i < 8; i++)
        {
            ServiceNode node = httpNode("ufm-" + i, "127.0.0.4" + i, "/ok");
            node.setRunStatus(ServiceNode.STATUS_OFFLINE);
            service.createServiceNode(node);
        }
        context.getBean(ConfigManager.class).setConfig(ZKConfigStatic.ZK_MONITOR_NODE_CHANGE, "");
        waitFor(true, () -> null != consumer.getNodeList("ufm").getNode("ufm_127.0.0.47"));
        context.getBean(MonitorLocalCacheProducer.class).doTask(null, null);
        // Six normal nodes: ufm-a and ufm-c back online after the run, plus ufm-4 to ufm-7; ufm-b
        // stays offline.
        waitFor(6, () -> consumer.getNodeList("ufm").getAllNormalNodes().size());
        
        // a node change drops a deleted node from the load balancer and a moved group from its old region
        JdbcTemplate jdbc = new JdbcTemplate(context.getBean("dataSource", javax.sql.DataSource.class));
        // Changed directly in the database, so only the node-change event can tell the consumer
        // about ufm-c and about group 71 moving to region 6.
        jdbc.update("DELETE FROM service_node WHERE cluster_type = ? AND name = ?", "ufm", "ufm-c");
        jdbc.update("UPDATE resource_group SET region_id = ? WHERE id = ?", 6, 71);
        context.getBean(ConfigManager.class).setConfig(ZKConfigStatic.ZK_MONITOR_NODE_CHANGE, "");
        // Region 6 resolves once the reload is done, after which region 5 must no longer find the
        // group.
        waitFor(true, () -> null != consumer.getBestDSSServiceByRegionId(6));
        assertNull(consumer.getBestDSSServiceByRegionId(5));
        context.getBean(MonitorLocalCacheProducer.class).doTask(null, null);
        // The deleted node leaves the load balancer only after the producer's next run.
        waitFor(false, () -> inner.checkSerivceIsActicve("ufm", "127.0.0.43"));
    }
}
