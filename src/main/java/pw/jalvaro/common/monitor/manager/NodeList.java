/*
 * Indexes the nodes of one cluster type or dss group by node key in three maps: every node, the
 * STATUS_ONLINE nodes in allNormalNodes and the STATUS_OFFLINE nodes in allNodesWithOutOffline.
 * addOrUpdateNode keeps the maps in step. The getters return the live HashMaps, which the callers
 * guard with their own locks.
 */
package pw.jalvaro.common.monitor.manager;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pw.jalvaro.common.monitor.domain.ServiceNode;

public final class NodeList
{
    private static final int INITIAL_CAPACITIES = 10;
    
    private Map<String, ServiceNode> allNodes = new HashMap<String, ServiceNode>(
            INITIAL_CAPACITIES);
    
    private Map<String, ServiceNode> allNodesWithOutOffline = new HashMap<String, ServiceNode>(
            INITIAL_CAPACITIES);
    
    private Map<String, ServiceNode> allNormalNodes = new HashMap<String, ServiceNode>(
            INITIAL_CAPACITIES);
    
    public NodeList()
    {
        
    }
    
    /**
     * A null list leaves all maps empty, and for a repeated key the last node wins.
     */
    public NodeList(List<ServiceNode> nodes)
    {
        if (nodes == null)
        {
            return;
        }
        for (ServiceNode node : nodes)
        {
            addOrUpdateNode(node);
        }
        
    }
    
    /**
     * Removing the key from both status maps first leaves a node in at most one of them. For
     * example, an online node reported offline leaves allNormalNodes and enters
     * allNodesWithOutOffline. Any other status lands only in allNodes. A missing update time is
     * set on the given object to the current epoch milliseconds.
     */
    public void addOrUpdateNode(ServiceNode node)
    {
        if (node == null)
        {
            return;
        }
        if (null == node.getRunStatusUpdateTime())
        {
            node.setRunStatusUpdateTime(new Date().getTime());
        }
        allNormalNodes.remove(node.getKey());
        allNodesWithOutOffline.remove(node.getKey());
        allNodes.put(node.getKey(), node);
        if (ServiceNode.STATUS_ONLINE == node.getRunStatus())
        {
            allNormalNodes.put(node.getKey(),node);
        }
        if (ServiceNode.STATUS_OFFLINE == node.getRunStatus())
        {
            allNodesWithOutOffline.put(node.getKey(), node);
        }
    }
    
    public ServiceNode getNode(String key)
    {
        return allNodes.get(key);
    }
    
    public Map<String, ServiceNode> getAllNodes()
    {
        return allNodes;
    }
    
    public Map<String, ServiceNode> getAllNodesWithOutOffline()
    {
        return allNodesWithOutOffline;
    }
    
    public Map<String, ServiceNode> getAllNormalNodes()
    {
        return allNormalNodes;
    }
  
}
