package pw.jalvaro.common.monitor.manager;

public class ZKConfigStatic {
    /**
     * Listeners compare these keys case-insensitively. A node change triggers a full reload, and a
     * status change carries one node's JSON, under the status-change key followed by '.' and the
     * node's key, so close changes of different nodes are not merged.
     */
    public final static String ZK_MONITOR_NODE_CHANGE = "monitor.node.change";
    public final static String ZK_MONITOR_NODE_STATUS_CHANGE = "monitor.node.status.change";
    /**ufm和其下节点数据*/
    public final static String ZK_MONITOR_NODE_UFM_LST_INFO = "monitor.node.lst.ufm.info";
    /**uam和其下节点数据*/
    public final static String ZK_MONITOR_NODE_UAM_LST_INFO = "monitor.node.lst.uam.info";
}
