/*
 * Exercises the Spring-wired service-node registry and the database address DAO against the real
 * database, with an in-process ZooKeeper server for coordination. The four tables are emptied once
 * before all tests, not between them. Each test therefore writes rows of its own kind: cluster
 * types ufm and uam, resource groups 7 and 8, and a single database_addr row. Assertions such as
 * the count of two ufm nodes, or reading the first DSS node, depend on no other test adding rows
 * of the same kind.
 */
package pw.jalvaro.common.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import pw.jalvaro.common.monitor.domain.ServiceNode;
import pw.jalvaro.common.monitor.service.ServiceNodeService;
import pw.jalvaro.common.slavedb.dao.DatabaseAddrDAO;
import pw.jalvaro.common.slavedb.domain.DatabaseAddr;

/**
 * The service-node registry and the slave database list in MariaDB.
 */
public class NodeStoreTest
{
    private static TestingServer zk;
    
    private static ClassPathXmlApplicationContext context;
    
    private static JdbcTemplate jdbc;
    
    @BeforeClass
    public static void start() throws Exception
    {
        // The ZooKeeper address goes into the system properties before the context is created, so
        // it is in place while the beans are built.
        zk = new TestingServer();
        System.setProperty("zk.connect", zk.getConnectString());
        context = new ClassPathXmlApplicationContext("spring/job-store.xml");
        jdbc = new JdbcTemplate(context.getBean("dataSource", javax.sql.DataSource.class));
        // Emptying every table the tests count or read keeps rows from an earlier run out of the
        // results.
        for (String table : new String[] {"service_node", "resource_group", "resource_group_node", "database_addr"})
        {
            jdbc.update("DELETE FROM " + table);
        }
    }
    
    @AfterClass
    public static void stop() throws Exception
    {
        // The context is closed first, so its beans disconnect while ZooKeeper is still running.
        context.close();
        zk.close();
    }
    
    /**
     * Every node built here has cluster id 1, manager port 8443 and inner port 9000, and uses the
     * given IP as both manager and inner address, so a lookup by either address finds the same
     * node.
     */
    private static ServiceNode node(String type, String name, String ip)
    {
        ServiceNode node = new ServiceNode();
        node.setClusterType(type);
        node.setClusterId(1);
        node.setName(name);
        node.setManagerIp(ip);
        node.setManagerPort("8443");
        node.setInnerAddr(ip);
        node.setInnerPort("9000");
        node.setRunStatusUpdateTime(5L);
        return node;
    }
    
    @Test
    public void nodesAreRegisteredAndFound()
    {
        ServiceNodeService service = context.getBean("serviceNodeService", ServiceNodeService.class);
        service.createServiceNode(node("ufm", "ufm-1", "127.0.0.11"));
        service.createServiceNode(node("ufm", "ufm-2", "127.0.0.12"));
        service.createServiceNode(node("uam", "uam-1", "127.0.0.13"));
        // A second object with the same cluster id, name and type as ufm-2 serves as the update;
        // the count of two ufm nodes afterwards shows the row was changed rather than added.
        ServiceNode changed = node("ufm", "ufm-2", "127.0.0.12");
        changed.setRunStatus(ServiceNode.STATUS_OFFLINE);
        changed.setRunStatusDesc("down");
        service.updateServiceNode(changed);
        
        List<ServiceNode> ufm = service.getAllByClusterType("ufm");
        assertEquals(2, ufm.size());
        // An unknown cluster type yields null, not an empty list.
        assertNull(service.getAllByClusterType("dss"));
        ServiceNode found = service.getServicetNode(1, "ufm-2", "ufm");
        assertEquals(ServiceNode.STATUS_OFFLINE, found.getRunStatus());
        assertEquals("down", found.getRunStatusDesc());
        assertEquals("uam-1", service.getNodeByManagerIp("127.0.0.13", "8443").getName());
        assertEquals("9000", service.getNodeByInnerAdd("127.0.0.11").getInnerPort());
        // The same name and type under cluster id 2 finds nothing, so the cluster id is part of
        // the lookup key.
        assertNull(service.getServicetNode(2, "ufm-2", "ufm"));
    }
    
    @Test
    public void dssNodesComeFromResourceGroups()
    {
        ServiceNodeService service = context.getBean("serviceNodeService", ServiceNodeService.class);
        // Groups 7 and 8 share region 3 but have different manage ports; only group 7 gets a node.
        jdbc.update("INSERT INTO resource_group (id, manage_port, region_id) VALUES (?, ?, ?)", 7, 6443, 3);
        jdbc.update("INSERT INTO resource_group (id, manage_port, region_id) VALUES (?, ?, ?)", 8, 6444, 3);
        jdbc.update("INSERT INTO resource_group_node (resource_group_id, name, manager_ip) VALUES (?, ?, ?)", 7,
            "dss-a", "127.0.0.21");
        
        assertEquals("[7, 8]", service.getAllResourceGroupId().toString());
        // Group 8 has no nodes, so null is returned rather than an empty list.
        assertNull(service.getAllDSSByGroupId(8));
        ServiceNode dss = service.getAllDSSByGroupId(7).get(0);
        // The DSS node takes its manager port from its group's manage_port as a string, its
        // cluster name from the group id (dss_7 for group 7) and its region from region_id.
        assertEquals("6443", dss.getManagerPort());
        assertEquals("dss_7", dss.getClusterName());
        assertEquals(3, dss.getRegionId());
        dss.setRunStatus(ServiceNode.STATUS_OFFLINE);
        service.updateDSSNode(dss);
        // get(0) relies on dss-a being the only DSS node, which holds because the tables were
        // emptied at start.
        assertEquals(ServiceNode.STATUS_OFFLINE, service.getAllDSS().get(0).getRunStatus());
    }
    
    @Test
    public void slaveDatabasesAreListed()
    {
        jdbc.update("INSERT INTO database_addr (db_id, main_addr, master_addr, slave_addr) VALUES (?, ?, ?, ?)",
            "userdb", "127.0.0.1:3306", "127.0.0.1:3306", "127.0.0.2:3306");
        List<DatabaseAddr> addrs = context.getBean("databaseAddrDAO", DatabaseAddrDAO.class).getAll();
        assertEquals(1, addrs.size());
        assertEquals("127.0.0.2:3306", addrs.get(0).getSlaveAddr());
    }
}
