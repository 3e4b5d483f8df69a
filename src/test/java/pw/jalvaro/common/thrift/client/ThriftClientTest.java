/*
 * Starts in-process Thrift servers on free ports and drives the client side against them through a
 * Spring context. Four echo servers count calls in one shared counter. ext and backup are fixed
 * addresses handed to the context through system properties, while table and live are found only
 * once a service_node row or a ZooKeeper node names them. A fifth server multiplexes the echo
 * service with the context's own SyncNodeService bean, so node sync is tested end to end. The
 * pools are shared by every test in the class, so each test hands back every transport it borrows.
 */
package pw.jalvaro.common.thrift.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static pw.jalvaro.test.Poll.waitFor;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.curator.test.TestingServer;
import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.huawei.sharedrive.thrift.echo.ChechService;
import com.huawei.sharedrive.thrift.syncnode.SyncNodeService;
import com.huawei.sharedrive.thrift.syncnode.TBusinessException;

import pw.jalvaro.common.config.service.ConfigManager;
import pw.jalvaro.common.monitor.domain.ServiceNode;
import pw.jalvaro.common.monitor.service.ServiceNodeService;
import pw.jalvaro.common.monitor.thrift.client.ChechServiceClient;
import pw.jalvaro.common.monitor.thrift.client.SyncNodeClient;
import pw.jalvaro.common.monitor.thrift.server.ChechServiceImpl;
import pw.jalvaro.common.monitor.thrift.server.ThriftNodeUtils;
import pw.jalvaro.common.thrift.client.pool.TTransportManager;
import pw.jalvaro.common.thrift.client.pool.TTransportWrapper;
import pw.jalvaro.core.zk.ZookeeperServer;
import pw.jalvaro.test.ThriftTestServer;

/**
 * Plain (framed) Thrift clients against servers on 127.0.0.1: the liveness echo, node sync, transports
 * and pools, and client proxies, wired by spring/thrift-client.xml.
 */
public class ThriftClientTest
{
    /**
     * Counts echo calls on all four echo servers together, so pool heartbeats show up here.
     */
    private static final AtomicInteger ECHOES = new AtomicInteger();
    private static TestingServer zk;
    private static ThriftTestServer ext, backup, table, live, node;
    private static ClassPathXmlApplicationContext context;
    
    /** An application's client for a multiplexed service, as ThriftClientProxyFactory proxies it. */
    public static class EchoClient extends AbstractThriftClient implements ChechService.Iface
    {
        /**
         * Built in a field initializer, which runs after the superclass constructor, so
         * getProtocol already sees the transport passed there.
         */
        private final ChechService.Client client = new ChechService.Client(getProtocol());
        
        public EchoClient(TTransport transport)
        {
            // The name must match the one under which the servers register the echo processor.
            super(transport, "ChechService");
        }
        
        @Override
        public int echo() throws TException
        {
            return client.echo();
        }
    }
    
    /** Not a Thrift client: it implements no generated Iface. */
    public static class PlainClient extends AbstractThriftClient
    {
        public PlainClient(TTransport transport)
        {
            super(transport, "ChechService");
        }
    }
    
    private static ThriftTestServer echoServer() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back through getPort.
        return new ThriftTestServer(0, "ChechService", new ChechService.Processor<ChechService.Iface>(new ChechServiceImpl()
        {
            @Override
            public int echo() throws TException
            {
                // Counts the call, then answers as the plain implementation does.
                ECHOES.incrementAndGet();
                return super.echo();
            }
        }));
    }
    
    @BeforeClass
    public static void start() throws Exception
    {
        zk = new TestingServer();
        System.setProperty("zk.connect", zk.getConnectString());
        ext = echoServer();
        backup = echoServer();
        table = echoServer();
        live = echoServer();
        // These ports must be set before the context is created.
        System.setProperty("ext.port", String.valueOf(ext.getPort()));
        System.setProperty("backup.port", String.valueOf(backup.getPort()));
        context = new ClassPathXmlApplicationContext("spring/thrift-client.xml");
        // Removes rows of the two cluster types used here that remain from earlier runs.
        new JdbcTemplate(context.getBean("dataSource", javax.sql.DataSource.class))
            .update("DELETE FROM service_node WHERE cluster_type IN (?, ?)", "pooltest", "synctest");
        // Created after the context, because it serves the context's syncNodeService bean
        // alongside an echo processor.
        node = new ThriftTestServer(0, "ChechService", new ChechService.Processor<ChechService.Iface>(new ChechServiceImpl()),
            "SyncNodeService", new SyncNodeService.Processor<SyncNodeService.Iface>(
                context.getBean("syncNodeService", SyncNodeService.Iface.class)));
    }
    
    @AfterClass
    public static void stop() throws Exception
    {
        context.close();
        for (ThriftTestServer server : new ThriftTestServer[] {ext, backup, table, live, node})
        {
            server.close();
        }
        zk.close();
    }
    
    private static com.huawei.sharedrive.thrift.syncnode.ServiceNode node(String type, String name, int port)
    {
        ServiceNode node = new ServiceNode();
        node.setClusterType(type);
        node.setClusterId(1);
        node.setName(name);
        node.setManagerIp("127.0.0.1");
        node.setManagerPort(String.valueOf(port));
        node.setRunStatusUpdateTime(System.currentTimeMillis());
        return ThriftNodeUtils.convertToThriftNode(node);
    }
    
    @Test
    public void echoAnswersInPlainMode() throws Exception
    {
        // The client runs without SSL, and ChechServiceImpl answers 0.
        ChechServiceClient client = new ChechServiceClient("127.0.0.1", node.getPort(), 5000);
        assertFalse(client.isUseSSL());
        assertEquals(0, client.echo());
        client.close();
    }
    
    @Test
    public void syncedNodesAreStoredAndPublished() throws Exception
    {
        BlockingQueue<String> keys = new LinkedBlockingQueue<String>();
        // Every published config key goes into the queue, so each sync can be matched with one
        // change event.
        context.getBean(ConfigManager.class).registListener((key, value) -> keys.add(key));
        ServiceNodeService service = context.getBean(ServiceNodeService.class);
        SyncNodeClient client = new SyncNodeClient("127.0.0.1", node.getPort(), 5000);
        client.syncNode(Arrays.asList(node("synctest", "s-1", 9001)));
        assertEquals("9001", service.getServicetNode(1, "s-1", "synctest").getManagerPort());
        assertEquals("monitor.node.change", keys.poll(10, TimeUnit.SECONDS));
        // Syncing s-1 again with port 9002 updates it in place, because type, name and cluster id
        // match.
        client.syncNode(Arrays.asList(node("synctest", "s-1", 9002)));
        assertEquals("9002", service.getServicetNode(1, "s-1", "synctest").getManagerPort());
        assertEquals("monitor.node.change", keys.poll(10, TimeUnit.SECONDS));
        
        // a dss node rejects the batch; the nodes before it are kept, nothing is published
        TBusinessException e = assertThrows(TBusinessException.class,
            () -> client.syncNode(Arrays.asList(node("synctest", "s-2", 9003), node("dss", "d-1", 9004))));
        // Status 400 comes from the dss node in the batch.
        assertEquals(400, e.getStatus());
        assertEquals("9003", service.getServicetNode(1, "s-2", "synctest").getManagerPort());
        // A short wait in which nothing arrives shows the failed batch published no event.
        assertNull(keys.poll(300, TimeUnit.MILLISECONDS));
        client.close();
    }
    
    @Test
    public void pooledTransportsOnFixedAddressAreHeartbeaten() throws Exception
    {
        // A bare transport from the builder, not from a pool, is checked with one heartbeat and
        // then closed.
        TTransport transport = context.getBean(TransportBuilder.class).buildTTransport("127.0.0.1", ext.getPort());
        assertEquals(0, new HeartBeatClient(transport, "ChechService").echo());
        transport.close();
        
        TTransportManager manager = context.getBean("extTransportManager", TTransportManager.class);
        // The fixed-address manager knows only ext, so its first transport points there.
        TTransportWrapper first = (TTransportWrapper)manager.getTransport();
        assertEquals(ext.getPort(), first.getAddress().getPort());
        int echoes = ECHOES.get();
        first.close();
        // Closing a pooled wrapper returns it to the pool, which sends one echo to check it,
        // raising the count by exactly one.
        assertEquals("heartbeat on return", echoes + 1, ECHOES.get());
        TTransport again = manager.getTransport();
        // The pool hands out the same wrapper again.
        assertSame(first, again);
        again.close();
    }
    
    /**
     * Borrows one transport, checks that it answers, hands it back and reports which server it was
     * on.
     */
    private static int borrowedPort(TTransportManager manager) throws Exception
    {
        TTransportWrapper transport = (TTransportWrapper)manager.getTransport();
        assertEquals(0, new HeartBeatClient(transport, "ChechService").echo());
        transport.close();
        return transport.getAddress().getPort();
    }
    
    @Test
    public void selfBalancedTransportsFollowZooKeeperThenNodeTableThenBackup() throws Exception
    {
        TTransportManager manager = context.getBean("selfTransportManager", TTransportManager.class);
        // With no ZooKeeper entry and no node row for pooltest, the manager falls back to the
        // backup address.
        assertEquals(backup.getPort(), borrowedPort(manager));
        
        context.getBean(ServiceNodeService.class).createServiceNode(
            ThriftNodeUtils.convertNode(node("pooltest", "p-1", table.getPort())));
        // clear drops the pooled transports, so the next borrow looks up addresses afresh.
        manager.clear();
        assertEquals(table.getPort(), borrowedPort(manager));
        
        // A child named ip:port under the pooltest path announces the live server.
        context.getBean(ZookeeperServer.class).getClient().create()
            .forPath("/jalvaro/pool/pooltest/127.0.0.1:" + live.getPort());
        // The ZooKeeper change reaches the manager asynchronously, so the lookup is repeated
        // through waitFor until it yields the live port.
        waitFor(live.getPort(), () -> {
            manager.clear();
            return borrowedPort(manager);
        });
    }
    
    @Test
    public void proxyMakesOneCallAndHandsTransportBack() throws Exception
    {
        ThriftClientProxyFactory factory = context.getBean(ThriftClientProxyFactory.class);
        for (int i = 0; i < 2; i++)
        {
            // the pool holds one transport: the second proxy gets it only if the first handed it back
            EchoClient client = factory.getProxy(EchoClient.class);
            // The proxy's transport is borrowed from the pool for ext.
            assertEquals(ext.getPort(), client.getServerPort());
            assertEquals(0, client.echo());
            // After its single call the proxy is closed and refuses further calls with
            // IllegalStateException.
            assertTrue(client.isClosed());
            assertThrows(IllegalStateException.class, () -> client.echo());
        }
    }
    
    @Test
    public void unreachableServersAndNonClientsAreRefused() throws Exception
    {
        int closed;
        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closed = socket.getLocalPort();
        }
        // The client connects in its constructor, so the refusal surfaces there.
        assertThrows(TTransportException.class, () -> new ChechServiceClient("127.0.0.1", closed, 1000));
        assertThrows(TTransportException.class,
            () -> context.getBean(TransportBuilder.class).buildTTransport("127.0.0.1", closed));
        // refused before a transport is borrowed
        assertThrows(IllegalArgumentException.class,
            () -> context.getBean(ThriftClientProxyFactory.class).getProxy(PlainClient.class));
    }
}
