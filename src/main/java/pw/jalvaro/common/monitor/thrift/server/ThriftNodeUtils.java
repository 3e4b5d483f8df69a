/*
 * Copies service nodes between the Thrift transport type and the monitor's domain type, field by
 * field in both directions. The two methods copy the same nineteen fields in the same order. A
 * field added to either type needs a line in each method, or it is dropped in that direction. Each
 * method builds and returns a new object and only reads its argument through getters. The class
 * holds no state.
 */
package pw.jalvaro.common.monitor.thrift.server;

import pw.jalvaro.common.monitor.domain.ServiceNode;

public final class ThriftNodeUtils { 
    
    /**
     * Private so the class is used only through its static methods.
     */
    private ThriftNodeUtils() {
    }
    
    /**
     * Builds the domain node that SyncNodeServiceImpl looks up and stores. A null argument throws
     * NullPointerException at the first getter.
     */
    public static ServiceNode convertNode(com.huawei.sharedrive.thrift.syncnode.ServiceNode node) {
        ServiceNode newNode = new ServiceNode();
        newNode.setCheckPath(node.getCheckPath());
        newNode.setClusterId(node.getClusterId());
        newNode.setClusterName(node.getClusterName());
        newNode.setClusterType(node.getClusterType());
        newNode.setDcId(node.getDcId());
        newNode.setInnerAddr(node.getInnerAddr());
        newNode.setManagerIp(node.getManagerIp());
        newNode.setManagerPort(node.getManagerPort());
        newNode.setName(node.getName());
        newNode.setNatAddr(node.getNatAddr());
        newNode.setNatPath(node.getNatPath());
        newNode.setPriority(node.getPriority());
        newNode.setRunStatus(node.getRunStatus());
        newNode.setRunStatusUpdateTime(node.getRunStatusUpdateTime());
        newNode.setStatus(node.getStatus());
        newNode.setServiceAddr(node.getServiceAddr());
        newNode.setRegionId(node.getRegionId());
        newNode.setRunStatusDesc(node.getRunStatusDesc());
        newNode.setInnerPort(node.getInnerPort());
        return newNode;
    }
    
    /**
     * Mirror of convertNode over the same nineteen fields. Values pass through as the getters
     * return them, with no checks or defaults applied.
     */
    public static com.huawei.sharedrive.thrift.syncnode.ServiceNode convertToThriftNode(
            ServiceNode node) {
        com.huawei.sharedrive.thrift.syncnode.ServiceNode newNode = new com.huawei.sharedrive.thrift.syncnode.ServiceNode();
        newNode.setCheckPath(node.getCheckPath());
        newNode.setClusterId(node.getClusterId());
        newNode.setClusterName(node.getClusterName());
        newNode.setClusterType(node.getClusterType());
        newNode.setDcId(node.getDcId());
        newNode.setInnerAddr(node.getInnerAddr());
        newNode.setManagerIp(node.getManagerIp());
        newNode.setManagerPort(node.getManagerPort());
        newNode.setName(node.getName());
        newNode.setNatAddr(node.getNatAddr());
        newNode.setNatPath(node.getNatPath());
        newNode.setPriority(node.getPriority());
        newNode.setRunStatus(node.getRunStatus());
        newNode.setRunStatusUpdateTime(node.getRunStatusUpdateTime());
        newNode.setStatus(node.getStatus());
        newNode.setServiceAddr(node.getServiceAddr());
        newNode.setRegionId(node.getRegionId());
        newNode.setRunStatusDesc(node.getRunStatusDesc());
        newNode.setInnerPort(node.getInnerPort());
        return newNode;
    }
}
