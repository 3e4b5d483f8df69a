/*
 * Holds one monitored service node as a mutable bean that the DAO maps to and from database rows
 * and that the load balancer fills from JSON. Besides plain fields it defines status and
 * cluster-type constants and derives two identifiers. getClusterKey groups nodes by cluster, with
 * DSS nodes split by clusterId, and getKey adds the manager IP to tell single nodes apart. JSON
 * conversion goes through JsonUtils in both directions, and clone makes a field-by-field copy.
 */
package pw.jalvaro.common.monitor.domain;

import java.io.Serializable;

import pw.jalvaro.core.utils.JsonUtils;

/**
 * 集群节点信息表实体 <br/>
 */
public class ServiceNode implements Serializable, Cloneable {

	/**
	 * Monitor-type labels kept as plain strings; no field of this class is tied to them.
	 */
	public static final String MONITOR_TYPE_REST = "rest";
	public static final String MONITOR_TYPE_THRIFT = "thrift";
	public static final String MONITOR_TYPE_INNER_THRIFT = "innerThrift";

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 5522057500380436080L;

    /**
     * Status codes: 0 online, 1 partly offline, 2 offline. InnerLoadbalance writes STATUS_OFFLINE
     * into runStatus when a thrift call to a node fails.
     */
    public static final int STATUS_OFFLINE = 2;
    public static final int STATUS_ONLINE = 0;
    public static final int STATUS_PART_OFFLINE = 1;

    /**
     * Cluster-type names. getClusterKey and getKey compare against them ignoring case, so "UFM"
     * and "ufm" match alike.
     */
    public static final String CLUSTER_TYPE_UAM = "uam";
    public static final String CLUSTER_TYPE_UFM = "ufm";
    public static final String CLUSTER_TYPE_DSS = "dss";
    public static final String CLUSTER_TYPE_CLOUDAPP = "cloudapp";
    public static final String CLUSTER_TYPE_ISYSTEM = "isystem";

    /**
     * Parses a JSON string into a new ServiceNode through JsonUtils; it is the reverse of
     * toJsonStr.
     */
    public static ServiceNode getObjectFromStr(String nodeStr) {
        return JsonUtils.stringToObject(nodeStr, ServiceNode.class);
    }

    /**
     * One key per cluster: the four service types each form a single cluster, while DSS nodes are
     * grouped by their group number.
     */
    public String getClusterKey() {
        if (CLUSTER_TYPE_UFM.equalsIgnoreCase(clusterType)
                || CLUSTER_TYPE_UAM.equalsIgnoreCase(clusterType)
                || CLUSTER_TYPE_CLOUDAPP.equalsIgnoreCase(clusterType)
                || CLUSTER_TYPE_ISYSTEM.equalsIgnoreCase(clusterType)) {
            // The stored clusterType is returned with its own case, so "UFM" stays "UFM".
            return clusterType;
        } else if (CLUSTER_TYPE_DSS.equalsIgnoreCase(clusterType)) {
            // DSS groups are told apart by number, so clusterId 7 gives the key "7".
            return clusterId + "";
        }
        // Any other type, including a null clusterType, has no cluster key, because
        // equalsIgnoreCase(null) is false.
        return null;
    }

    /**
     * Serializes the whole node, every field with its getter, through JsonUtils.
     */
    public static String toJsonStr(ServiceNode node) {
        return JsonUtils.toJson(node);
    }

    public static final String SPLIT_STR = ",";

    private String checkPath;

    /**
     * For DSS nodes this is the group number that getKey and getClusterKey use.
     */
    private int clusterId;

    private String clusterName;

    private String clusterType;

    private int dcId;

    private String innerAddr;

    private String managerIp;

    /**
     * The port is kept as a String, like innerPort, so nothing here checks its range.
     */
    private String managerPort;

    private String name;

    private String natAddr;

    private String natPath;

    private int priority;

    private int regionId;

    /**
     * Health code from the STATUS_ constants. It is separate from status, and it is the field the
     * load balancer changes.
     */
    private int runStatus;

    private String runStatusDesc;

    /**
     * Boxed so it can stay null when no update time has been recorded.
     */
    private Long runStatusUpdateTime;

    private String serviceAddr;

    private int status;

    public String getCheckPath() {
        return checkPath;
    }

    public int getClusterId() {
        return clusterId;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getClusterType() {
        return clusterType;
    }

    public int getDcId() {
        return dcId;
    }

    public String getInnerAddr() {
        return innerAddr;
    }

    /**
     * For DSS with clusterId 7 the key is "dss_7_<managerIp>"; any other type gives
     * "ufm_<managerIp>"-style keys, with a null managerIp written as the text "null".
     * InnerLoadbalance builds its lookup keys in this same type_ip form.
     */
    public String getKey() {
        if (CLUSTER_TYPE_DSS.equalsIgnoreCase(clusterType)) {
            return clusterType + '_' + clusterId + '_' + managerIp;
        }
        return clusterType + '_' + managerIp;
    }

    /**
     * 服务地址
     * 
     * @return managerIp
     */
    public String getManagerIp() {
        return managerIp;
    }

    /**
     * 服务端口
     * 
     * @return managerPort
     */
    public String getManagerPort() {
        return managerPort;
    }

    public String getName() {
        return name;
    }

    public String getNatAddr() {
        return natAddr;
    }

    public String getNatPath() {
        return natPath;
    }

    public int getPriority() {
        return priority;
    }

    public int getRegionId() {
        return regionId;
    }

    public int getRunStatus() {
        return runStatus;
    }

    public String getRunStatusDesc() {
        return runStatusDesc;
    }

    public Long getRunStatusUpdateTime() {
        return runStatusUpdateTime;
    }

    public String getServiceAddr() {
        return serviceAddr;
    }

    public int getStatus() {
        return status;
    }

    public void setCheckPath(String checkPath) {
        this.checkPath = checkPath;
    }

    public void setClusterId(int clusterId) {
        this.clusterId = clusterId;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public void setClusterType(String clusterType) {
        this.clusterType = clusterType;
    }

    public void setDcId(int dcId) {
        this.dcId = dcId;
    }

    public void setInnerAddr(String innerAddr) {
        this.innerAddr = innerAddr;
    }

    public void setManagerIp(String managerIp) {
        this.managerIp = managerIp;
    }

    public void setManagerPort(String managerPort) {
        this.managerPort = managerPort;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNatAddr(String natAddr) {
        this.natAddr = natAddr;
    }

    public void setNatPath(String natPath) {
        this.natPath = natPath;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public void setRunStatus(int runStatus) {
        this.runStatus = runStatus;
    }

    public void setRunStatusDesc(String runStatusDesc) {
        this.runStatusDesc = runStatusDesc;
    }

    public void setRunStatusUpdateTime(Long runStatusUpdateTime) {
        this.runStatusUpdateTime = runStatusUpdateTime;
    }

    public void setServiceAddr(String serviceAddr) {
        this.serviceAddr = serviceAddr;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getInnerPort() {
        return innerPort;
    }

    public void setInnerPort(String innerPort) {
        this.innerPort = innerPort;
    }
    
    /**
     * Declared after its accessors but still part of the serialized, JSON and cloned state like
     * the other fields.
     */
    private String innerPort;

	@Override
	public ServiceNode clone() throws CloneNotSupportedException {
		// Object.clone copies each field, so the copy shares the same String and Long objects.
		// These are immutable, so setters on the copy never affect the original. The exception
		// cannot occur because the class implements Cloneable.
		return (ServiceNode) super.clone();
	}

}
