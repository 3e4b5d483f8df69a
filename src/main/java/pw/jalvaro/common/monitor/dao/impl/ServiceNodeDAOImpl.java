/*
 * Implements ServiceNodeDAO by passing each call to a named statement in the iBATIS SQL map
 * through Spring's SqlMapClientTemplate, so the SQL itself lives in the map under the
 * "ServiceNode." ids. Lookups on several criteria build a throwaway ServiceNode, set only the
 * matching fields and pass it as the parameter object. Single-key lookups pass the int or String
 * directly. The class keeps no state beyond the injected template, and database errors reach
 * callers as Spring data access exceptions.
 */
package pw.jalvaro.common.monitor.dao.impl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.ibatis.SqlMapClientTemplate;
import org.springframework.stereotype.Service;

import pw.jalvaro.common.monitor.dao.ServiceNodeDAO;
import pw.jalvaro.common.monitor.domain.ServiceNode;

/**
 * ServiceNodeDAOImpl
 */
@Service
public class ServiceNodeDAOImpl implements ServiceNodeDAO {

    /**
     * Injected by Spring, and every method goes through it, so the bean has to come from the
     * container rather than from new.
     */
    @Autowired
    private SqlMapClientTemplate sqlMapClientTemplate;

    /*
     * (non-Javadoc)
     * @see
     * pw.jalvaro.common.monitor.dao.ServiceNodeDAO#create(pw.jalvaro.common.monitor.domain
     * .ServiceNode)
     */
    @Override
    public void create(ServiceNode node) {
        // Every field of node is available to the insert statement as a named parameter.
        sqlMapClientTemplate.insert("ServiceNode.insert", node);
    }

    /*
     * (non-Javadoc)
     * @see
     * pw.jalvaro.common.monitor.dao.ServiceNodeDAO#update(pw.jalvaro.common.monitor.domain
     * .ServiceNode)
     */
    @Override
    public void update(ServiceNode node) {
        // By the interface contract the row must already exist; the affected-row count from update
        // is not returned to the caller.
        sqlMapClientTemplate.update("ServiceNode.update", node);
    }

    /*
     * (non-Javadoc)
     * @see pw.jalvaro.common.monitor.dao.ServiceNodeDAO#getByIp(java.lang.String,
     * java.lang.String)
     */
    @Override
    public ServiceNode getByIp(String ip, String port) {
        // The probe node carries only managerIp and managerPort. Its other fields keep their
        // defaults (null or 0), so only these two mean anything to the statement.
        ServiceNode node = new ServiceNode();
        node.setManagerIp(ip);
        node.setManagerPort(port);
        // queryForObject yields null when no row matches, so callers must handle a null node.
        return (ServiceNode) sqlMapClientTemplate.queryForObject(
                "ServiceNode.getNodesByIp", node);

    }

    /*
     * (non-Javadoc)
     * @see
     * pw.jalvaro.common.monitor.dao.ServiceNodeDAO#getAllByType(java.lang.String)
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<ServiceNode> getAllByType(String clusterType) {
        // Only clusterType is set on the probe, for example "uam" or "ufm".
        ServiceNode node = new ServiceNode();
        node.setClusterType(clusterType);
        return sqlMapClientTemplate.queryForList("ServiceNode.getNodesByClusterType",
                node);
    }

    /*
     * (non-Javadoc)
     * @see
     * pw.jalvaro.common.monitor.dao.ServiceNodeDAO#getAllDSSNodes()
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<ServiceNode> getAllDSSNodes() {
        // Takes no parameter; the statement selects the nodes of every DSS group at once.
        return sqlMapClientTemplate.queryForList("ServiceNode.getAllResourceGroupNodes");
    }

    /**
     * 根据DSS分组ID查询其下所有的节点
     * 
     * @param groupid dss分组ID
     * @return 返回所有节点列表
     * @see pw.jalvaro.common.monitor.dao.ServiceNodeDAO#getDSSNodesByGroupId(int)
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<ServiceNode> getDSSNodesByGroupId(int groupid) {

        // groupid is autoboxed to an Integer and passed as the sole parameter; it is matched
        // against the nodes' clusterId.
        return sqlMapClientTemplate.queryForList("ServiceNode.getResourceGroupNodes",
                groupid);
    }

    /**
     * 从数据库服务节点表中获取所有DSS的分组编号取值自节点对应的表字段clusterId
     * 
     * @return 返回所有DSS的分组编号
     * @see pw.jalvaro.common.monitor.dao.ServiceNodeDAO#getAllResourceGroupId()
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<Integer> getAllResourceGroupId() {
        // Each element is a group number taken from the clusterId column; the list cast is
        // unchecked.
        return sqlMapClientTemplate.queryForList("ServiceNode.getAllResourceGroupId");
    }

    /**
     * 更新DSS节点的状态
     * 
     * @param node DSS节点数据
     * @see pw.jalvaro.common.monitor.dao.ServiceNodeDAO#updateDSSNode(pw.cdmi.common
     * .monitor.domain.ServiceNode)
     */
    @Override
    public void updateDSSNode(ServiceNode node) {
        // Per the interface, only run status, its description and update time are written.
        sqlMapClientTemplate.update("ServiceNode.updateDSSNodeRunStatus", node);
    }

    /**
     * 根据集群编号、节点名称、集群类型唯一确定一个节点
     * 
     * @param clusterId 集群编号
     * @param name 节点名称
     * @param clusterType 集群类型
     * @return 返回服务节点数据
     * @see pw.jalvaro.common.monitor.dao.ServiceNodeDAO#getServicetNode(int,
     * java.lang.String, java.lang.String)
     */
    @Override
    public ServiceNode getServicetNode(int clusterId, String name, String clusterType) {
        // Cluster id, name and type together pick out one node; the other probe fields stay at
        // their defaults.
        ServiceNode node = new ServiceNode();
        node.setClusterId(clusterId);
        node.setName(name);
        node.setClusterType(clusterType);

        // Null when no node matches all three values.
        return (ServiceNode) sqlMapClientTemplate.queryForObject("ServiceNode.get", node);
    }

    /*
     * (non-Javadoc)
     * 当DSS节点对外提供管理服务thrift端口时，根据groupId获取dss分组的管理端口号，前提是dss的管理端口的内网地址必须是相同的
     * @see pw.jalvaro.common.monitor.dao.ServiceNodeDAO#getResourceGroupManagerPort(int)
     */
    @Override
    public Integer getResourceGroupManagerPort(int groupId) {
        // Returns null rather than a port when the group has no row, so the Integer must be
        // checked before unboxing.
        return (Integer) sqlMapClientTemplate.queryForObject(
                "ServiceNode.getResourceGroupManagerPort", groupId);
    }

	@Override
	public ServiceNode getNodeByInnerAdd(String innerAddr) {

		// innerAddr is the full host:port string as stored, passed as the sole parameter; the
		// result is null when no node has it.
		return (ServiceNode) sqlMapClientTemplate.queryForObject("ServiceNode.getNodeByInnerAddr", innerAddr);
	}
}
