package pw.jalvaro.common.monitor.dao;

import java.util.List;

import pw.jalvaro.common.monitor.domain.ServiceNode;

/**
 * ServiceNodeDAO
 */
public interface ServiceNodeDAO {

    /**
     * 创建单个node数据
     * 
     * @param node 节点数据
     */
    void create(ServiceNode node);

    /**
     * 更新单个节点服务，相应的数据库节点数据需要已经存在。
     * 
     * @param node 节点
     */
    void update(ServiceNode node);

    /**
     * 根据ip限定查询单个节点的详细信息
     * 
     * @param ip 节点IP
     * @param port 节点port
     * @return 返回工作节点数据
     */
    ServiceNode getByIp(String ip, String port);

    /**
     * 根据集群类型获取该集群类型下对应的集群内的所有服务节点数据列表，例如：UAM或者UFM.
     * 
     * @param clusterType 集群类型
     * @return 返回查询的服务节点列表
     */
    List<ServiceNode> getAllByType(String clusterType);

    /**
     * 获取所有DSS的节点，所有DSS分组下的节点信息
     * 
     * @return 返回所有DSS分组下的节点信息
     */
    List<ServiceNode> getAllDSSNodes();

    /**
     * 根据DSS分组编号返回DSS分组下的所有节点信息,分组编号为clusterId
     * 
     * @param groupid 分组编号
     * @return 返回分组下的所有节点信息
     */
    List<ServiceNode> getDSSNodesByGroupId(int groupid);

    /**
     * 查询数据库中所有的DSS分组编号列表
     * 
     * @return 返回所有的DSS分组编号列表
     */
    List<Integer> getAllResourceGroupId();

    /**
     * 更新DSS节点的运行状态数据，限定字段包括运行状态、状态描述、更新时间。
     * 
     * @param node 需要更新运行状态信息的节点数据
     */
    void updateDSSNode(ServiceNode node);

    /**
     * 根据集群编号、节点名称、节点集群类型查找服务节点.
     * 
     * @param clusterId 集群编号
     * @param name 节点名称
     * @param clusterType 集群类型
     * @return 返回匹配的服务节点数据
     */
    ServiceNode getServicetNode(int clusterId, String name, String clusterType);

    /**
     * 当DSS节点对外提供管理服务thrift端口时，根据groupId获取dss分组的管理端口号，前提是dss的管理端口的内网地址必须是相同的
     * 
     * @param groupId dss分组的groupId
     * @return 返回dss分组概况的管理端口号
     */
    Integer getResourceGroupManagerPort(int groupId);
    
    /**
     * 根据服务节点的innerAddr查询服务节点
     * @param innerAddr 示例192.168.108.181:17807
     * @return 匹配的服务节点
     */
    ServiceNode getNodeByInnerAdd(String innerAddr);
}
