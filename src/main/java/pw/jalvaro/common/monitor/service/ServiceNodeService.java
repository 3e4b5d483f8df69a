/*
 * Declares storage and lookup operations for service nodes. Single nodes can be created, updated
 * and deleted. Nodes can be listed by cluster type or resource group. One node can be found by
 * manager address and port, by inner address, or by cluster id with name and type. DSS nodes have
 * their own listing and update calls.
 */
package pw.jalvaro.common.monitor.service;

import java.util.List;

import pw.jalvaro.common.monitor.domain.ServiceNode;

public interface ServiceNodeService {

    public void createServiceNode(ServiceNode node);

    public void updateServiceNode(ServiceNode node);

    public void deleteServiceNode(ServiceNode node);

    public List<ServiceNode> getAll();

    public List<ServiceNode> getAllByClusterType(String clusterType);

    public List<ServiceNode> getAllDSSByGroupId(int groupId);

    public List<ServiceNode> getAllDSS();

    public List<Integer> getAllResourceGroupId();

    public void updateDSSNode(ServiceNode node);

    public ServiceNode getNodeByManagerIp(String managerIp, String port);

    public ServiceNode getServicetNode(int clusterId, String name,
            String clusterType);

    ServiceNode getNodeByInnerAdd(String innerAddr);

}
