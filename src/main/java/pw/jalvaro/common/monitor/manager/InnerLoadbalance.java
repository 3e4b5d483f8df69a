/*
 * Keeps in-memory lists of UFM and UAM service nodes, read from ZooKeeper at startup and replaced
 * when a config change for either list arrives, and hands callers the manager IP of a randomly
 * chosen normal node. init runs after injection, takes the Curator client from zookeeperServer and
 * loads only the types named as keys in serviceList; configChanged reloads one list from the new
 * JSON value. Every read and write of the two lists happens under the write side of one static
 * fair lock, so selection, status marking and reloads never overlap. Callers report failed thrift
 * calls through updateNodeForThriftFailed, which sets that node's runStatus to offline.
 */
package pw.jalvaro.common.monitor.manager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.SerializationUtils;

import pw.jalvaro.common.config.service.ConfigListener;
import pw.jalvaro.common.monitor.domain.ServiceNode;
import pw.jalvaro.core.utils.JsonUtils;
import pw.jalvaro.core.zk.ZookeeperServer;

/**
 * Spring bean named innerLoadbalance; as a ConfigListener it receives configChanged calls for the
 * list keys below.
 */
@Service("innerLoadbalance")
public class InnerLoadbalance implements ConfigListener {

    /**
     * ZK_MONITOR_NODE_UFM_LST_INFO
     */
    public static final String ZK_MONITOR_NODE_UFM_LST_INFO = "monitor.node.lst.ufm.info";
    
    /**
     * ZooKeeper child name, and also the config key, of the UAM node list; it pairs with the UFM
     * key above.
     */
    public static final String ZK_MONITOR_NODE_UAM_LST_INFO = "monitor.node.lst.uam.info";

    /**
     * Fair lock shared by all instances, like the node lists. Only its write side is ever taken,
     * so all access to the lists is serialized.
     */
    private static final ReadWriteLock LOCK = new ReentrantReadWriteLock(true);

    /**
     * Static, so every instance and every caller sees the same UFM list.
     */
    private static final NodeList UFM_NODES = new NodeList();
    
    private static final NodeList UAM_NODES = new NodeList();

    private static final Logger LOGGER = LoggerFactory.getLogger(InnerLoadbalance.class);

    /**
     * Shared random source seeded once from the clock; it chooses the index in selectBestNode.
     */
    private static final Random RANDOM = new Random(System.currentTimeMillis());

    /**
     * Base ZooKeeper path; each list is read from zkRoot + "/" + list key, so it must be set
     * before init.
     */
    private String zkRoot;

    public Map<String, String> getServiceList() {
        return serviceList;
    }

    public void setServiceList(Map<String, String> serviceList) {
        this.serviceList = serviceList;
    }

    public String getZkRoot() {
        return zkRoot;
    }

    public void setZkRoot(String zkRoot) {
        this.zkRoot = zkRoot;
    }

    /**
     * Keys name the cluster types init loads ("ufm" or "uam", any case); the values are never
     * read. A null or empty map skips loading.
     */
    private Map<String, String> serviceList = new HashMap<String, String>(1);

    public ZookeeperServer getZookeeperServer() {
        return zookeeperServer;
    }

    public void setZookeeperServer(ZookeeperServer zookeeperServer) {
        this.zookeeperServer = zookeeperServer;
    }

    /**
     * Must be set before init, which takes the Curator client from it.
     */
    private ZookeeperServer zookeeperServer;

    /**
     * Set in init; both loaders read list data through it.
     */
    private CuratorFramework client;

    @SuppressWarnings("unused")
    private void loadUFMNodes() {

        String ufmData = null;
        try {
            // With zkRoot "/cfg" this gives "/cfg/monitor.node.lst.ufm.info".
            String path = new StringBuilder().append(zkRoot).append("/")
                    .append(ZK_MONITOR_NODE_UFM_LST_INFO).toString();
            byte[] byteData = client.getData().forPath(path);
            if (byteData != null && byteData.length > 0) {
                // The node holds a Java-serialized String, not raw JSON bytes. An empty or missing
                // payload leaves ufmData null, and it is still passed on to loadNodes.
                ufmData = (String) SerializationUtils.deserialize(byteData);
            }
            loadNodes(ufmData, UFM_NODES);
            LOGGER.info("InnerLoadbalance init successfully." + ufmData);
        } catch (Exception e) {
            // Failures are logged and swallowed, so init goes on to the next type while this list
            // keeps its earlier content.
            LOGGER.error(e.getMessage(), e);
            return;
        }
    }
    
    
    
    /**
     * Same steps as loadUFMNodes, but with the UAM path and list.
     */
    private void loadUAMNodes() {
    	 String uamData = null;
         try {
             String path = new StringBuilder().append(zkRoot).append("/")
                     .append(ZK_MONITOR_NODE_UAM_LST_INFO).toString();
             byte[] byteData = client.getData().forPath(path);
             if (byteData != null && byteData.length > 0) {
            	 uamData = (String) SerializationUtils.deserialize(byteData);
             }
             loadNodes(uamData, UAM_NODES);
             LOGGER.info("InnerLoadbalance init successfully." + uamData);
         } catch (Exception e) {
             LOGGER.error(e.getMessage(), e);
             return;
         }
    }

    @PostConstruct
    public void init() {
    	
        // Taken first so the loaders below have a client; it is set even when serviceList names
        // nothing.
        client = zookeeperServer.getClient();
        if (null == serviceList || serviceList.isEmpty()) {
            return;
        }
       // Keys other than ufm and uam are ignored; keys that differ only in case, such as "ufm" and
       // "UFM", load the same list twice.
       for( Entry<String,String> type : serviceList.entrySet())
    	{
    	   if(type.getKey().equalsIgnoreCase("ufm"))
    	   {
    		   loadUFMNodes();
    		   
    	   }
    	   else if (type.getKey().equalsIgnoreCase("uam"))
    	   {
    		   loadUAMNodes();
    	   }
    		   
    	} 
       

        
    }

    /**
     * Logs instead of throwing, so a failed unlock in a finally block cannot replace the method's
     * result or its exception.
     */
    private static void unlock(Lock lock) {
        try {
            lock.unlock();
        } catch (Exception e) {
            LOGGER.warn("Unlock Failed.", e);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void loadNodes(String nodeJson,NodeList list) {

        try {
            // The write lock keeps selectors and status updates from seeing a list half cleared or
            // half filled.
            LOCK.writeLock().lock();
            Map<String, Object> maps = JsonUtils.stringToMap(nodeJson);
            LOGGER.info("ufm nodes,nodeJson:" + nodeJson);
            // The published list replaces the current one, so a node left out of it is dropped.
            list.getAllNodes().clear();
            list.getAllNodesWithOutOffline().clear();
            list.getAllNormalNodes().clear();
            // The outer map keys are ignored. Each value is one node's field map, and the node's
            // identity comes only from the fields convertServiceNode reads.
            for (Entry<String, Object> entry : maps.entrySet()) {
                LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>) entry.getValue();
                ServiceNode node = convertServiceNode(map);
                LOGGER.info("add node:" + JsonUtils.toJson(node));
                list.addOrUpdateNode(node);
            }
        } catch (Exception e) {
            // Any failure, such as bad JSON or a wrong value type, stops the load here. Bad JSON
            // keeps the current list; after a wrong value the list holds the nodes added before it.
            LOGGER.warn(e.getMessage(), e);
            return;
        } finally {
            unlock(LOCK.writeLock());
        }

    }

    @Override
    public void configChanged(String key, Object value) {
        // Keys match ignoring case. Null or blank values are skipped, so clearing a config entry
        // keeps the current list instead of emptying it.
        if (ZK_MONITOR_NODE_UFM_LST_INFO.equalsIgnoreCase(key) && null != value
                && StringUtils.isNotBlank(value.toString())) {
            loadNodes(value.toString(), UFM_NODES);
        }
        else if (ZK_MONITOR_NODE_UAM_LST_INFO.equalsIgnoreCase(key) && null != value
                && StringUtils.isNotBlank(value.toString())) {
        	loadNodes(value.toString(), UAM_NODES);
        }
    }

    /**
     * Returns only the manager IP of a random normal UFM node, or null when there is none; the
     * port is not part of the result.
     */
    public String getUFMServiceIP() {
        try {
            // Holding the write lock blocks reloads during selection, so the chosen entry comes
            // from one consistent list.
            LOCK.writeLock().lock();
            ServiceNode node = selectBestNode(UFM_NODES);
            if (null != node) {
                LOGGER.info("inner loadbalance ,select ip." + node.getManagerIp());
                return node.getManagerIp();
            }
            LOGGER.warn("select node is null");
            return null;
        } finally {
            unlock(LOCK.writeLock());
        }
    }
    
    /**
     * UAM counterpart of getUFMServiceIP, with the same null result when no node is normal.
     */
    public String getUAMServiceIP() {
        try {
            LOCK.writeLock().lock();
            ServiceNode node = selectBestNode(UAM_NODES);
            if (null != node) {
                LOGGER.info("inner loadbalance ,select ip." + node.getManagerIp());
                return node.getManagerIp();
            }
            LOGGER.warn("select node is null");
            return null;
        } finally {
            unlock(LOCK.writeLock());
        }
    }

    private static ServiceNode convertServiceNode(Map<String, Object> map) {

        // Every entry goes through all three fillers, and each sets a field only when the key
        // matches one of its names, ignoring case; unknown keys are dropped. Absent fields keep
        // their defaults, for example runStatus 0, which equals STATUS_ONLINE.
        ServiceNode newNode = new ServiceNode();
        for (Entry<String, Object> item : map.entrySet()) {
            fillNodeBaseInfo(newNode, item);
            fillNodeStatus(newNode, item);
            fillNodeNetworkInfo(newNode, item);
        }
        return newNode;
    }

    private static void fillNodeNetworkInfo(ServiceNode newNode, Entry<String, Object> item) {
        // 填充网络相关数据
        if (StringUtils.equalsIgnoreCase(item.getKey(), "natPath")) {
            newNode.setNatPath((String) item.getValue());
        } else if (StringUtils.equalsIgnoreCase(item.getKey(), "natAddr")) {
            newNode.setNatAddr((String) item.getValue());
        } else if (StringUtils.equalsIgnoreCase(item.getKey(), "serviceAddr")) {
            newNode.setServiceAddr((String) item.getValue());
        } else if (StringUtils.equalsIgnoreCase(item.getKey(), "innerAddr")) {
            newNode.setInnerAddr((String) item.getValue());
        } else if (StringUtils.equalsIgnoreCase(item.getKey(), "innerPort")) {
            newNode.setInnerPort((String) item.getValue());
        } else if (StringUtils.equalsIgnoreCase(item.getKey(), "managerIp")) {
            newNode.setManagerIp((String) item.getValue());
        } else if (StringUtils.equalsIgnoreCase(item.getKey(), "managerPort")) {
            newNode.setManagerPort((String) item.getValue());
        }
    }

    private static void fillNodeStatus(ServiceNode newNode, Entry<String, Object> item) {
        // 填充服务状态相关数据
        if (StringUtils.equalsIgnoreCase(item.getKey(), "status")) {
            // Integer fields are cast directly, so a number held as another type throws
            // ClassCastException and ends the whole loadNodes run.
            newNode.setStatus((Integer) item.getValue());
        } else if (StringUtils.equalsIgnoreCase(item.getKey(), "runStatusDesc")) {
            newNode.setRunStatusDesc((String) item.getValue());
        } else if (StringUtils.equalsIgnoreCase(item.getKey(), "runStatus")) {
            newNode.setRunStatus((Integer) item.getValue());
        } else if (StringUtils.equalsIgnoreCase(item.getKey(), "checkPath")) {
            newNode.setCheckPath((String) item.getValue());
        }
    }

    private static void fillNodeBaseInfo(ServiceNode newNode, Entry<String, Object> item) {
        // 填充基础数据
        if (StringUtils.equalsIgnoreCase(item.getKey(), "regionId")) {
            newNode.setRegionId((Integer) item.getValue());
        } else if (StringUtils.equalsIgnoreCase(item.getKey(), "priority")) {
            newNode.setPriority((Integer) item.getValue());
        } else if (StringUtils.equalsIgnoreCase(item.getKey(), "name")) {
            newNode.setName((String) item.getValue());
        } else if (StringUtils.equalsIgnoreCase(item.getKey(), "clusterName")) {
            newNode.setClusterName((String) item.getValue());
        } else if (StringUtils.equalsIgnoreCase(item.getKey(), "clusterType")) {
            newNode.setClusterType((String) item.getValue());
        } else if (StringUtils.equalsIgnoreCase(item.getKey(), "clusterId")) {
            newNode.setClusterId((Integer) item.getValue());
        } else if (StringUtils.equalsIgnoreCase(item.getKey(), "dcId")) {
            newNode.setDcId((Integer) item.getValue());
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static ServiceNode selectBestNode(NodeList nodeList) {
        if (null == nodeList) {
            LOGGER.warn("nodeList is null");
            return null;
        }
        if (null != nodeList.getAllNormalNodes() && !nodeList.getAllNormalNodes().isEmpty()) {
            // Uniform pick among the normal nodes: with 3 entries, nextInt(3) returns 0, 1 or 2,
            // and that position in the entry array is used.
            int random = RANDOM.nextInt(nodeList.getAllNormalNodes().size());
            // The entry set is copied into a new array on each call.
            Entry<String, ServiceNode> object = (Entry<String, ServiceNode>) nodeList
                    .getAllNormalNodes().entrySet().toArray()[random];
            LOGGER.info("online nodes select,name:" + object.getValue().getName());
            return object.getValue();
        }
        // No normal node: the public getters log a warning and return null.
        return null;
    }

    /**
     * 根据集群类型和IP地址 将服务节点状态标记为STATUS_OFFLINE
     * <p>
     * @param cluterType 集群类型
     * @param ip IP地址
     */
    public void updateNodeForThriftFailed(String cluterType, String ip) {
        try {
            LOCK.writeLock().lock();
            ServiceNode node = null;
            // Key in type_ip form, for example "ufm_<ip>", the same shape getKey gives non-DSS
            // nodes; cluterType must not be null, because equalsIgnoreCase is called on it.
            String key = new StringBuffer().append(cluterType).append('_')
                    .append(ip).toString();
            if(cluterType.equalsIgnoreCase("ufm"))
            {
            	// Looks in getAllNodes rather than only the normal nodes, so a node already marked
            	// offline is found and marked again.
            	node = UFM_NODES.getAllNodes().get(key);
            	if (null == node) {
                    // Unknown node, so there is nothing to mark; the finally block still releases
                    // the lock.
                    return;
                }
                // The node is changed in place and then handed back to addOrUpdateNode with
                // runStatus 2.
                node.setRunStatus(ServiceNode.STATUS_OFFLINE);
                UFM_NODES.addOrUpdateNode(node);
            	
            }
            else if (cluterType.equalsIgnoreCase("uam"))
            {
            	// Same as the UFM branch; any other cluster type changes nothing.
            	node = UAM_NODES.getAllNodes().get(key);
            	if(null!=node)
            	{
            		node.setRunStatus(ServiceNode.STATUS_OFFLINE);
                    UAM_NODES.addOrUpdateNode(node);
            	}
            	
            }
           
           
        } finally {
            unlock(LOCK.writeLock());
        }
    }

    /**
     * 根据集群类型和IP地址 判断服务节点是否属于存活的服务节点
     * <p>
     * @param cluterType 集群类型
     * @param ip IP地址
     */
    public boolean checkSerivceIsActicve(String cluterType, String ip) {
        try {
            LOCK.writeLock().lock();
            ServiceNode node = null;
            String key = new StringBuffer().append(cluterType).append('_')
                    .append(ip).toString();
            // A node counts as active only when its type_ip key is in getAllNormalNodes; any other
            // cluster type gives false.
            if(cluterType.equalsIgnoreCase("ufm"))
            {
            	node = UFM_NODES.getAllNormalNodes().get(key);
                return null != node;
            }
            else if(cluterType.equalsIgnoreCase("uam"))
            {
            	 node = UAM_NODES.getAllNormalNodes().get(key);
                 return null != node;
            }
            
            return false;
        } finally {
            unlock(LOCK.writeLock());
        }
    }

}
