/*
 * Keeps a local cache of service nodes and returns one node per request for ufm, uam, a dss group
 * or a dss region, without running any checks itself. Node lists come from ServiceNodeService at
 * startup and again whenever the node-change config key fires. Status changes arrive as node JSON
 * through configChanged and are merged by updateNode. updateNodeForThriftFailed marks a node
 * offline locally and publishes it under the status-change key. Lookups hold the class-wide read
 * lock, and every cache change holds its write lock.
 */
package pw.jalvaro.common.monitor.manager;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pw.jalvaro.common.config.service.ConfigListener;
import pw.jalvaro.common.config.service.ConfigManager;
import pw.jalvaro.common.monitor.domain.ServiceNode;
import pw.jalvaro.common.monitor.service.ServiceNodeService;

/**
 * 消费者，只消费本地缓存的节点状态数据 不做检查
 */
@Service("monitorLocalCacheConsumer")
public class MonitorLocalCacheConsumer implements ConfigListener
{
    /**
     * Non-dss lists are keyed by cluster type as configured, and dss lists by group id as a
     * decimal string, so group 7 is stored under "7". Entries are added or replaced but never
     * removed.
     */
    private Map<String, NodeList> commonServices = new ConcurrentHashMap<String, NodeList>(
            10);
    
    /**
     * The lock is static and fair, so every instance of this class shares it, and waiting readers
     * and writers are served roughly in arrival order.
     */
    private static final ReadWriteLock LOCK = new ReentrantReadWriteLock(true);
    
    private static final Logger LOGGER = LoggerFactory.getLogger(MonitorLocalCacheProducer.class);
    
    private static final SecureRandom RANDOM = new SecureRandom();
    
    /**
     * 根据资源池id获取组id
     */
    private Map<Integer, ResourceGroups> resourceGroups = new ConcurrentHashMap<Integer, ResourceGroups>(
            10);
    
    /**
     * Set only through setConfigManager, and updateNodeForThriftFailed checks it for null before
     * publishing.
     */
    private ConfigManager configManager;
    
    @Autowired
    private ServiceNodeService serviceNodeService;
    
    /**
     * Picks a node at random from the first tier that is not empty: allNormalNodes
     * (STATUS_ONLINE), then allNodesWithOutOffline, which holds the STATUS_OFFLINE nodes, then
     * allNodes. For three online nodes, nextInt(3) gives 0 to 2, and that entry in iteration order
     * is returned. Returns null for a null or empty list. Every caller here holds the read lock.
     */
    private static ServiceNode selectBestNode(NodeList nodeList)
    {
        if (null == nodeList)
        {
            LOGGER.warn("nodeList is null");
            return null;
        }
        
        // 挑选在线状态的节点
        if (null != nodeList.getAllNormalNodes()
                && !nodeList.getAllNormalNodes().isEmpty())
        {
            int random = RANDOM.nextInt(nodeList.getAllNormalNodes().size());
            // A HashMap has no positional access, so the entry set is copied to an array to use
            // the random index.
            Map.Entry<String, ServiceNode> object = (Map.Entry<String, ServiceNode>) nodeList.getAllNormalNodes()
                    .entrySet()
                    .toArray()[random];
            LOGGER.info("online nodes select,name:" + object.getValue().getName());
            return object.getValue();
            
        }
        // 在线状态  不可用状态的节点
        else if (null != nodeList.getAllNodesWithOutOffline()
                 && !nodeList.getAllNodesWithOutOffline().isEmpty())
        {
            int random = RANDOM.nextInt(nodeList.getAllNodesWithOutOffline()
                    .size());
            Map.Entry<String, ServiceNode> object = (Map.Entry<String, ServiceNode>) nodeList.getAllNodesWithOutOffline()
                    .entrySet()
                    .toArray()[random];
            LOGGER.info("offline nodes select,name:" + object.getValue().getName());
            return object.getValue();
        }
        else if (null != nodeList.getAllNodes() && !nodeList.getAllNodes().isEmpty())
        {
            int random = RANDOM.nextInt(nodeList.getAllNodes().size());
            Map.Entry<String, ServiceNode> object = (Map.Entry<String, ServiceNode>) nodeList.getAllNodes()
                    .entrySet()
                    .toArray()[random];
            LOGGER.info("all  nodes select,name:" + object.getValue().getName());
            return object.getValue();
        }
        else
        {
            return null;
        }
        
    }
    
    /**
     * Any exception from unlock, such as the one thrown when this thread does not hold the lock,
     * is only logged, so it cannot replace the result or exception of the try block.
     */
    private static void unlock(Lock lock)
    {
        try
        {
            lock.unlock();
        }
        catch (Exception e)
        {
            LOGGER.warn("Unlock Failed.", e);
        }
    }
    
    // 服务类型的名称 以及检查方式 比如 dss thrift；td rest
    private Map<String, String> serviceTypes = new HashMap<String, String>(1);
    
    /**
     * Only an exact match of the node-change key reloads everything. A key that starts with the
     * status-change prefix, in any case, has its value parsed as one node and merged by
     * updateNode. Every other key is ignored.
     */
    @Override
    public void configChanged(String key, Object value)
    {
        if (ZKConfigStatic.ZK_MONITOR_NODE_CHANGE.equalsIgnoreCase(key))
        {
            LOGGER.info("loadMonitorService");
            loadMonitorService();
        }
        else if (StringUtils.startsWithIgnoreCase(key, ZKConfigStatic.ZK_MONITOR_NODE_STATUS_CHANGE))
        {
            ServiceNode node = ServiceNode.getObjectFromStr(value.toString());
            LOGGER.info(value.toString());
            updateNode(node);
        }
    }
    
    /**
     * 根据组id获取dss资源
     * @param groupId 组id
     * @return ServiceNode
     */
    public ServiceNode getBestDSSServiceByGroupId(int groupId)
    {
        try
        {
            LOCK.readLock().lock();
            // Builds the decimal key, so group 12 looks up "12". An unknown group reaches
            // selectBestNode as null and gives null.
            return selectBestNode(commonServices.get(groupId + ""));
        }
        finally
        {
            unlock(LOCK.readLock());
        }
    }
    
    /**
     * 根据资源池id获取dss
     * @param regionId int
     * @return ServiceNode
     */
    public ServiceNode getBestDSSServiceByRegionId(int regionId)
    {
        try
        {
            LOCK.readLock().lock();
            ResourceGroups groups = resourceGroups.get(regionId);
            if (null == groups)
            {
                return null;
            }
            // A ResourceGroups is only created when a group id is added to it, so nextInt gets a
            // positive bound. With groups [3, 5], nextInt(2) picks group 3 or 5.
            int random = RANDOM.nextInt(groups.getLstGroups().size());
            int groupId = groups.getLstGroups().get(random);
            NodeList nodeList = commonServices.get(String.valueOf(groupId));
            if (null == nodeList)
            {
                LOGGER.warn("nodeList is null for group [ {} ].", groupId);
                return null;
            }
            Map<String, ServiceNode> nodes = nodeList.getAllNormalNodes();
            // Only online nodes count here. A group that has just offline nodes falls through to
            // the scan and is not served from its offline tier.
            if (!nodes.isEmpty())
            {
                return selectBestNode(nodeList);
            }
            // 节点不可用时，从资源池的其他组中挑选
            ServiceNode bestNode = null;
            // Each match overwrites bestNode, so the result is an online node from the last group
            // in list order that has one, or null when no group of the region has an online node.
            for (Integer gp : groups.getLstGroups())
            {
                nodeList = commonServices.get(String.valueOf(gp));
                if (null == nodeList)
                {
                    LOGGER.warn("nodeList is null for group [ {} ].", gp);
                    continue;
                }
                nodes = nodeList.getAllNormalNodes();
                if (null == nodes || nodes.size() <= 0)
                {
                    LOGGER.warn("node is empty for group [ {} ].", gp);
                    continue;
                }
                bestNode = selectBestNode(nodeList);
            }
            
            return bestNode;
        }
        finally
        {
            unlock(LOCK.readLock());
        }
    }
    
    
    
    /**
     * Reads the list stored under the literal key "uam", which exists only if serviceTypes names
     * that type in lower case.
     */
    public ServiceNode getBestUAMService()
    {
        try
        {
            LOCK.readLock().lock();
            return selectBestNode(commonServices.get("uam"));
        }
        finally
        {
            unlock(LOCK.readLock());
        }
        
    }
    
    public ServiceNode getBestUFMService()
    {
        try
        {
            LOCK.readLock().lock();
            return selectBestNode(commonServices.get("ufm"));
        }
        finally
        {
            unlock(LOCK.readLock());
        }
        
    }
    
    
    
    /**
     * Returns the cached NodeList object itself, or null for an unknown type or group key.
     */
    public NodeList getNodeList(String clusterType)
    {
        return commonServices.get(clusterType);
    }
    
    public ConfigManager getConfigManager()
    {
        return configManager;
    }
    
    public Map<String, String> getServiceTypes()
    {
        return serviceTypes;
    }
    
    /**
     * Runs after Spring injection, so serviceTypes must already be set, or nothing is loaded.
     */
    @PostConstruct
    public void init()
    {
        loadMonitorService();
    }
    
    
    public void setConfigManager(ConfigManager configManager)
    {
        this.configManager = configManager;
    }
    
    public void setServiceTypes(Map<String, String> serviceTypes)
    {
        this.serviceTypes = serviceTypes;
    }
    
    /**
     * An unknown cluster key is ignored and a new node key is added. A known node is replaced only
     * when its run status differs, so a repeat with the same status leaves the cached object and
     * its update time as they are.
     */
    public void updateNode(ServiceNode node)
    {
        try
        {
            // This runs before the lock is taken. If it throws, the failed unlock in finally is
            // only logged.
            String clusterKey = node.getClusterKey();
            LOCK.writeLock().lock();

            NodeList nodes = commonServices.get(clusterKey);
            if (null == nodes)
            {
                return;
            }
            // 更新指定的列表
            
            ServiceNode oldNode = nodes.getNode(node.getKey());
            if (null == oldNode)
            {
                nodes.addOrUpdateNode(node);
                return;
            }
            LOGGER.debug("old status:" + oldNode.getRunStatus() + ",node status"
                       + node.getRunStatus());
            if (oldNode.getRunStatus() != node.getRunStatus())
            {
                nodes.addOrUpdateNode(node);
                commonServices.put(clusterKey, nodes);
            }
        }
        finally
        {
            unlock(LOCK.writeLock());
        }
    }
    
    /**
     * 
     * thrift请求失败时修改节点状态，并直接把node放到配置中心
     * @param clusterType
     * @param groupId
     *            dss的资源组id
     * 
     * @param ip
     *            节点ip
     * 
     */
    public void updateNodeForThriftFailed(String clusterType, int groupId, String ip)
    {
        try
        {
            
            LOCK.writeLock().lock();
            String nodeInfo = null;
            String key = null;
            // A non-dss node is looked up as "type_ip" in its type's list, and a dss node as
            // "dss_groupId_ip" in its group's list. For example, "uam" with ipA gives "uam_ipA",
            // and group 4 gives "dss_4_ipA". A miss returns without publishing.
            if (!"dss".equalsIgnoreCase(clusterType))
            {
                NodeList nodes = commonServices.get(clusterType);
                if (null == nodes)
                {
                    return;
                }
                StringBuffer sb = new StringBuffer();
                sb.append(clusterType).append('_').append(ip);
                key = sb.toString();
                
                ServiceNode node = nodes.getAllNodes().get(key);
                if (null == node)
                {
                    return;
                }
                // The cached object is changed in place, and re-adding it moves it from
                // allNormalNodes to allNodesWithOutOffline in the same list.
                node.setRunStatus(ServiceNode.STATUS_OFFLINE);
                nodes.addOrUpdateNode(node);
                commonServices.put(node.getClusterKey(), nodes);
                nodeInfo = ServiceNode.toJsonStr(node);
            }
            else
            {
                NodeList nodes = commonServices.get(String.valueOf(groupId));
                if (null == nodes)
                {
                    return;
                }
                
                StringBuffer sb = new StringBuffer();
                sb.append(clusterType).append('_').append(groupId).append('_').append(ip);
                key = sb.toString();
                
                ServiceNode node = nodes.getAllNodes().get(key);
                if (null == node)
                {
                    return;
                }
                node.setRunStatus(ServiceNode.STATUS_OFFLINE);
                nodes.addOrUpdateNode(node);
                commonServices.put(node.getClusterKey(), nodes);
                nodeInfo = ServiceNode.toJsonStr(node);
            }
            // Without a ConfigManager, the offline status stays in this cache only.
            if (null != configManager)
            {
                configManager.setConfig(ZKConfigStatic.ZK_MONITOR_NODE_STATUS_CHANGE + '.' + key,
                        nodeInfo);
            }
            else
            {
                LOGGER.warn("configManager is null");
            }
        }
        finally
        {
            unlock(LOCK.writeLock());
        }
        
    }
    
    /**
     * For each configured type: ufm, uam, cloudapp and isystem, matched ignoring case, are loaded
     * with getAllByClusterType and stored under the key as written. dss builds the per-group lists
     * and the region index, and other types are skipped. A type whose query returns nothing keeps
     * its previous list.
     */
    private void loadMonitorService()
    {
        try
        {
            LOCK.writeLock().lock();
            LOGGER.info("loadMonitorService begin");
            if (null == serviceTypes || serviceTypes.isEmpty())
            {
                return;
            }
            List<ServiceNode> serviceNodeList = null;
            List<Integer> resourceGroupIdList = null;
            NodeList nodelist = null;
            for (Map.Entry<String, String> type : serviceTypes.entrySet())
            {
                if ("ufm".equalsIgnoreCase(type.getKey())
                    || "uam".equalsIgnoreCase(type.getKey())
                    || "cloudapp".equalsIgnoreCase(type.getKey())
                    || "isystem".equalsIgnoreCase(type.getKey()))
                {
                    serviceNodeList = serviceNodeService.getAllByClusterType(type.getKey());
                    if (CollectionUtils.isEmpty(serviceNodeList))
                    {continue;}
                    nodelist = new NodeList(serviceNodeList);
                    commonServices.put(type.getKey(), nodelist);
                    
                }
                else if ("dss".equalsIgnoreCase(type.getKey()))
                {
                    // An empty group id list skips fillResourceGroup, so the region index from the
                    // previous load stays.
                    resourceGroupIdList = serviceNodeService.getAllResourceGroupId();
                    if (CollectionUtils.isEmpty(resourceGroupIdList))
                    {continue;}
                    fillResourceGroup(resourceGroupIdList);
                }
                
            }
            
            LOGGER.info("loadMonitorService end");
        }
        finally
        {
            unlock(LOCK.writeLock());
        }
    }
    
    /**
     * Each dss group with nodes gets its own NodeList. The region is taken from the group's first
     * node, and the group id is appended to that region's list, which is rebuilt on each load.
     */
    private NodeList fillResourceGroup(List<Integer> resourceGroupIdList)
    {
        List<ServiceNode> serviceNodeList;
        NodeList nodelist = null;
        ResourceGroups groups = null;
        // Clearing first drops a region whose groups now return no nodes, while their older
        // NodeLists stay in commonServices.
        resourceGroups.clear();
        for (Integer groupId : resourceGroupIdList)
        {
            serviceNodeList = serviceNodeService.getAllDSSByGroupId(groupId);
            
            if (CollectionUtils.isEmpty(serviceNodeList))
            {continue;}
            nodelist = new NodeList(serviceNodeList);
            commonServices.put(groupId.toString(), nodelist);
            
            // A group is filed only under the region of its first node. For example, groups 3 and
            // 5 whose first nodes are in region 1 give {1: [3, 5]}. A group id that is listed
            // twice is appended twice and is picked more often.
            groups = resourceGroups.get(serviceNodeList.get(0).getRegionId());
            if (null == groups)
            {
                groups = new ResourceGroups();
            }
            groups.addResourceGroup(groupId);
            resourceGroups.put(serviceNodeList.get(0).getRegionId(), groups);
            
        }
        return nodelist;
    }
    
}
