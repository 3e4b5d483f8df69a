/*
 * Spring service that implements node storage by passing calls to ServiceNodeDAO. Create and
 * update run in a transaction that joins the caller's or starts one. Most lookups return the DAO
 * result directly. The exceptions are DSS nodes: they are refused by the type lookup, and when
 * listed by resource group they are filled in with cluster name, type and manager port.
 */
package pw.jalvaro.common.monitor.service.impl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import pw.jalvaro.common.monitor.dao.ServiceNodeDAO;
import pw.jalvaro.common.monitor.domain.ServiceNode;
import pw.jalvaro.common.monitor.service.ServiceNodeService;

@Service("serviceNodeService")
public class ServiceNodeServiceImpl implements ServiceNodeService {

    @Autowired
    private ServiceNodeDAO serviceNodeDAO;

    private static final Logger LOGGER = LoggerFactory
            .getLogger(ServiceNodeServiceImpl.class);

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void createServiceNode(ServiceNode node) {
        serviceNodeDAO.create(node);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateServiceNode(ServiceNode node) {
        serviceNodeDAO.update(node);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void deleteServiceNode(ServiceNode node) {
    }

    @Override
    public List<ServiceNode> getAll() {
        return null;
    }

    @Override
    public List<ServiceNode> getAllByClusterType(String clusterType) {
        // The comparison ignores case: dss or DSS logs an error and returns null, pointing callers
        // to getAllDSS.
        if ("dss".equalsIgnoreCase(clusterType)) {
            LOGGER.error("not support dss type ,please use getAllDSS function");
            return null;
        } else {
            return serviceNodeDAO.getAllByType(clusterType);
        }
    }

    @Override
    public List<ServiceNode> getAllDSSByGroupId(int groupId) {
        // Both a null and an empty list from the DAO lead to a null result, never an empty list.
        List<ServiceNode> nodes = serviceNodeDAO.getDSSNodesByGroupId(groupId);
        if (null != nodes && !nodes.isEmpty()) {
            // Every node in the group gets the group's manager port; if the group has no port
            // recorded, the whole result is null.
            Integer port = serviceNodeDAO.getResourceGroupManagerPort(groupId);
            if (null == port) {
                return null;
            } else {
                for (ServiceNode node : nodes) {
                    // Changes the DAO's objects in place: a node with cluster id 7 gets cluster
                    // name dss_7, type dss and the group port as text.
                    node.setClusterName("dss_" + node.getClusterId());
                    node.setClusterType("dss");
                    node.setManagerPort(port.toString());
                }
                return nodes;
            }
        } else {
            return null;
        }
    }

    @Override
    public List<ServiceNode> getAllDSS() {
        return serviceNodeDAO.getAllDSSNodes();
    }

    @Override
    public List<Integer> getAllResourceGroupId() {
        return serviceNodeDAO.getAllResourceGroupId();
    }

    @Override
    public void updateDSSNode(ServiceNode node) {
        serviceNodeDAO.updateDSSNode(node);
    }

    @Override
    public ServiceNode getNodeByManagerIp(String managerIp, String port) {
        return serviceNodeDAO.getByIp(managerIp, port);
    }

    @Override
    public ServiceNode getServicetNode(int clusterId, String name,
            String clusterType) {
        return serviceNodeDAO.getServicetNode(clusterId, name, clusterType);
    }

    @Override
    public ServiceNode getNodeByInnerAdd(String innerAddr) {
        return serviceNodeDAO.getNodeByInnerAdd(innerAddr);
    }
}
