/*
 * Runs the node checks and publishes the results. It loads per-type and per-dss-group NodeLists
 * into its own cache, and each scheduled doTask run submits a check of every cached node to
 * ThreadPool as a MonitorTask. The result comes back through updateNode. When the node is new to
 * its list or its status changed, updateNode updates the cache, stores the node through
 * ServiceNodeService, publishes it under the status-change key and, if writeZk is on, republishes
 * the ufm and uam lists. configChanged reloads on the node-change key and merges status-change
 * JSON without storing it.
 */
package pw.jalvaro.common.monitor.manager;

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
import pw.jalvaro.common.job.JobExecuteContext;
import pw.jalvaro.common.job.JobExecuteRecord;
import pw.jalvaro.common.job.ThreadPool;
import pw.jalvaro.common.job.quartz.QuartzJobTask;
import pw.jalvaro.common.monitor.domain.ServiceNode;
import pw.jalvaro.common.monitor.service.ServiceNodeService;
import pw.jalvaro.core.utils.JsonUtils;
import pw.jalvaro.core.utils.MethodLogAble;

/**
 * 一部分节点是提供者，可以检查状态，更新状态和等待； 可以配置开关，设置是否写入zk
 * 
 */
@Service("monitorLocalCacheProducer")
public class MonitorLocalCacheProducer extends QuartzJobTask implements ConfigListener
{
    /**
     * 服务类型的名称 以及检查方式
     */
    private Map<String, String> serviceTypes = new HashMap<String, String>(1);
    
    /**
     * 配置是否写入zk
     */
    private boolean writeZk = false;
    
    /**
     * Set only by setConfigManager. updateNode calls it directly, so it must be set before the
     * first status change is reported.
     */
    private ConfigManager configManager;
    
    @Autowired
    private ServiceNodeService serviceNodeService;
    
    /**
     * Static and shared. Once any ufm or uam list has been written, doTask stops calling sendToZK
     * until a node change reloads the lists; updateNode republishes too.
     */
    private static boolean isFristWriteZk = false;
    
    /**
     * 读写锁, 保证线程安全
     */
    private static final ReadWriteLock LOCK = new ReentrantReadWriteLock(true);
    
    /**
     * Keyed by cluster type, or by dss group id as a decimal string. Entries are only added or
     * replaced.
     */
    private Map<String, NodeList> commonServices = new ConcurrentHashMap<String, NodeList>(
            10);
    
    private static final Logger LOGGER = LoggerFactory.getLogger(MonitorLocalCacheProducer.class);
    
    public Map<String, String> getServiceTypes()
    {
        return serviceTypes;
    }
    
    public void setServiceTypes(Map<String, String> serviceTypes)
    {
        this.serviceTypes = serviceTypes;
    }
    
    public ConfigManager getConfigManager()
    {
        return configManager;
    }
    
    public void setConfigManager(ConfigManager configManager)
    {
        this.configManager = configManager;
    }
    
    /**
     * Runs after injection, so serviceTypes must already be set, or doTask finds an empty cache.
     */
    @PostConstruct
    public void init()
    {
        loadMonitorService();
    }
    
    /**
     * Any failure to release is logged so that it cannot mask the outcome of the try block.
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
    
    /**
     * Loads the same types as the consumer, but builds no region index. A type or group whose
     * query returns nothing keeps its previous list.
     */
    private void loadMonitorService()
    {
        try
        {
            LOCK.writeLock().lock();
            LOGGER.info("loadMonitorService beggin");
            if (null == serviceTypes || serviceTypes.isEmpty())
            {
                LOGGER.error("serviceTypes  is null");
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
                    {
                        continue;
                    }
                    nodelist = new NodeList(serviceNodeList);
                    commonServices.put(type.getKey(), nodelist);
                    
                }
                else if ("dss".equalsIgnoreCase(type.getKey()))
                {
                    resourceGroupIdList = serviceNodeService.getAllResourceGroupId();
                    if (CollectionUtils.isEmpty(resourceGroupIdList))
                    {
                        continue;
                    }
                    fillDssNodeList(resourceGroupIdList);
                }
                
            }
            
        }
        finally
        {
            unlock(LOCK.writeLock());
        }
    }
    
    /**
     * Groups without nodes are skipped and keep any list from an earlier load.
     */
    private NodeList fillDssNodeList(List<Integer> resourceGroupIdList)
    {
        List<ServiceNode> serviceNodeList;
        NodeList nodelist = null;
        for (Integer groupId : resourceGroupIdList)
        {
            serviceNodeList = serviceNodeService.getAllDSSByGroupId(groupId);
            
            if (CollectionUtils.isEmpty(serviceNodeList))
            {
                continue;
            }
            nodelist = new NodeList(serviceNodeList);
            commonServices.put(groupId.toString(), nodelist);
        }
        return nodelist;
    }
    
    /**
     * 每次检查都新建Task到线程池中执行
     */
    @Override
    @MethodLogAble
    public void doTask(JobExecuteContext context, JobExecuteRecord record)
    {
        try
        {
            LOGGER.debug("monitor begin");

            // The read lock spans the whole pass, so updateNode calls from pool threads wait for
            // the write lock until the pass ends, and a reload cannot swap lists in the middle of
            // it.
            LOCK.readLock().lock();
            // While writeZk is off, sendToZK does nothing and the flag stays false, so publishing
            // is tried again on every run.
            if (!isFristWriteZk)
            {
                sendToZK();
            }

            Map<String, ServiceNode> clusterNodes = null;
            NodeList nodes = null;
            // Every cached list is walked, including each dss group, and every node in it is
            // checked whatever its status.
            for (Map.Entry<String, NodeList> entry : commonServices.entrySet())
            {

                nodes = entry.getValue();
                clusterNodes = nodes.getAllNodes();
                checkType(clusterNodes);
            }
            LOGGER.debug("monitor end");
        }
        catch (RuntimeException e)
        {
            // An exception while submitting one node ends this pass, and the remaining nodes wait
            // for the next run.
            LOGGER.info(e.getMessage(), e);
        }
        catch (InterruptedException e)
        {
            LOGGER.info(e.getMessage(), e);
            // The interrupt flag is restored because the InterruptedException is swallowed here.
            Thread.currentThread().interrupt();
        }
        catch (Exception e)
        {
            LOGGER.info(e.getMessage(), e);
        }
        finally
        {
            unlock(LOCK.readLock());
        }
    }
    
    /**
     * Publishes the full ufm and uam node maps as JSON under their list keys, and only when
     * writeZk is on and a ConfigManager is set. A list that is missing is skipped.
     */
    private void sendToZK()
    {
        if (writeZk)
        {
            // ufm和uam节点 写入配置中心
            NodeList ufmNodelist = commonServices.get("ufm");
            // ufm和其之下的节点数
            if (null != ufmNodelist)
            {
                if (null != configManager)
                {
                    String ufmNodes = JsonUtils.toJson(ufmNodelist.getAllNodes());
                    configManager.setConfig(ZKConfigStatic.ZK_MONITOR_NODE_UFM_LST_INFO,
                            ufmNodes);
                    LOGGER.info("Send to zk ufm nodes ,ufmNodes:" + ufmNodes);
                    isFristWriteZk = true;
                    
                }
            }
            
            NodeList uamNodelist = commonServices.get("uam");
            // uam和其之下的节点数
            if (null != uamNodelist)
            {
                if (null != configManager)
                {
                    String uamNodes = JsonUtils.toJson(uamNodelist.getAllNodes());
                    configManager.setConfig(ZKConfigStatic.ZK_MONITOR_NODE_UAM_LST_INFO,
                            uamNodes);
                    LOGGER.info("Send to zk uam nodes ,uamNodes:" + uamNodes);
                    isFristWriteZk = true;
                    
                }
            }
            
        }
    }
    
    /**
     * 更新节点状态
     * 
     * @param node
     */
    public void updateNode(ServiceNode node)
    {
        try
        {
            LOGGER.debug(ServiceNode.toJsonStr(node));
            LOCK.writeLock().lock();
            String clusterKey = node.getClusterKey();
            NodeList nodes = commonServices.get(clusterKey);
            if (null == nodes)
            {
                return;
            }
            
            // A node the list has never seen has no old status and always goes on to be stored and
            // published.
            ServiceNode oldNode = nodes.getNode(node.getKey());
            LOGGER.debug(ServiceNode.toJsonStr(oldNode));
            if (null != oldNode)
            {
                // An unchanged status stops here, so storage and the config center are written
                // only on a transition.
                if (oldNode.getRunStatus() == node.getRunStatus())
                {
                    LOGGER.info("node status no change" + ServiceNode.toJsonStr(node));
                    return;
                }
            }
            // 更新指定的列表
            nodes.addOrUpdateNode(node);
            commonServices.put(clusterKey, nodes);
            String nodeInfo = ServiceNode.toJsonStr(node);
            // This comparison is case-sensitive, unlike the matching in loadMonitorService.
            if ("dss".equals(node.getClusterType()))
            {
                serviceNodeService.updateDSSNode(node);
            }
            else
            {
                serviceNodeService.updateServiceNode(node);
            }
            configManager.setConfig(ZKConfigStatic.ZK_MONITOR_NODE_STATUS_CHANGE + '.' + node.getKey(), nodeInfo);
            LOGGER.warn("node status change ,node:" + nodeInfo);
            // 发送配置中心
            sendToZK();
            
        }
        finally
        {
            unlock(LOCK.writeLock());
        }
    }
    
    /**
     * A node-change reload takes the write lock inside loadMonitorService. A status-change value
     * is merged into its cached list with no status comparison, no storage write and no
     * republishing.
     */
    @Override
    public void configChanged(String key, Object value)
    {
        if (ZKConfigStatic.ZK_MONITOR_NODE_CHANGE.equalsIgnoreCase(key))
        {
            loadMonitorService();
            // The changed node set is published by the next run, like the first one.
            isFristWriteZk = false;
            return;
        }
        else if (StringUtils.startsWithIgnoreCase(key, ZKConfigStatic.ZK_MONITOR_NODE_STATUS_CHANGE))
        {
            try
            {
                LOCK.writeLock().lock();
                LOGGER.debug(value.toString());
                ServiceNode node = ServiceNode.getObjectFromStr(value.toString());
                String clusterKey = node.getClusterKey();
                NodeList nodes = commonServices.get(clusterKey);
                if (null != nodes)
                {
                    nodes.addOrUpdateNode(node);
                }
            }
            finally
            {
                unlock(LOCK.writeLock());
            }
        }
    }
    
    /**
     * Each node's check method is looked up by its cluster type. A type that is missing from
     * serviceTypes gives null, and the MonitorTask then does nothing.
     */
    private void checkType(Map<String, ServiceNode> clusterNodes)
            throws CloneNotSupportedException, InterruptedException
    {
        String monitorType = null;
        for (Map.Entry<String, ServiceNode> node : clusterNodes.entrySet())
        {
            monitorType = serviceTypes.get(node.getValue().getClusterType());
            checkType(monitorType, node);
        }
    }
    
    /**
     * Up to three submissions are tried, with a 100 ms sleep after each failure, so a full pool
     * costs about 300 ms before the node is skipped for this run. The clone keeps the pool thread
     * away from the cached object, and results reach the cache only through updateNode.
     */
    private void checkType(String monitorType, Map.Entry<String, ServiceNode> node)
            throws CloneNotSupportedException, InterruptedException
    {
        ServiceNode newNode = null;
        for (int i = 0; i < 3; i++)
        {
            // 每次尝试都提交克隆的节点
            newNode = node.getValue().clone();
            if (ThreadPool.addTask(new MonitorTask(this, newNode, monitorType)))
            {
                return;
            }
            Thread.sleep(100);
        }
    }
    
    public boolean isWriteZk()
    {
        return writeZk;
    }
    
    /**
     * Turning this on later still publishes, because isFristWriteZk stays false while writeZk is
     * off.
     */
    public void setWriteZk(boolean writeZk)
    {
        this.writeZk = writeZk;
        LOGGER.info("writeZk:" + writeZk);
    }
    
}
