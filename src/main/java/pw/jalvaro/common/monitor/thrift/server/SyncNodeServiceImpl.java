/*
 * Receives service nodes over Thrift and writes each one into the monitor's store. Each Thrift
 * node is converted by ThriftNodeUtils and looked up by cluster id, name and cluster type. It is
 * then created when no match exists and updated when one does. After a full pass, the
 * "monitor.node.change" config key is set to an empty string. Both collaborators arrive through
 * setters and must be set before syncNode runs, or the first use throws NullPointerException.
 */
package pw.jalvaro.common.monitor.thrift.server;

import com.huawei.sharedrive.thrift.syncnode.ServiceNode;
import com.huawei.sharedrive.thrift.syncnode.SyncNodeService;
import com.huawei.sharedrive.thrift.syncnode.TBusinessException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.config.service.ConfigManager;
import pw.jalvaro.common.monitor.service.ServiceNodeService;

public class SyncNodeServiceImpl implements SyncNodeService.Iface {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(SyncNodeServiceImpl.class);
    
    private ServiceNodeService serviceNodeService;
    
    private ConfigManager configManager;
    
    public void setServiceNodeService(ServiceNodeService serviceNodeService) {
        this.serviceNodeService = serviceNodeService;
    }
    
    public void setConfigManager(ConfigManager configManager) {
        this.configManager = configManager;
    }
    
    @Override
    public void syncNode(List<ServiceNode> nodes) throws TBusinessException {
        // A null or empty list returns at once and leaves the config key untouched.
        if (null == nodes || nodes.isEmpty()) {
            return;
        }
        pw.jalvaro.common.monitor.domain.ServiceNode node = null;
        pw.jalvaro.common.monitor.domain.ServiceNode curNode = null;
        for (com.huawei.sharedrive.thrift.syncnode.ServiceNode thriftNode : nodes) {
            // A "dss" node stops the loop with error code 400. Nodes earlier in the list have
            // already gone to create or update, and the config key is not written.
            if ("dss".equals(thriftNode.getClusterType())) {
                LOGGER.error("not support sync  dss node");
                throw new TBusinessException(400, "notSupportDssNode");
            }
            node = ThriftNodeUtils.convertNode(thriftNode);
            curNode = serviceNodeService.getServicetNode(node.getClusterId(), node.getName(),
                    node.getClusterType());
            // A null lookup result means no stored node matches the three keys, so the converted
            // node is created; otherwise it goes to update.
            if (null == curNode) {
                serviceNodeService.createServiceNode(node);
            } else {
                serviceNodeService.updateServiceNode(node);
            }
        }
        // Reached only when every node in the list was handled without a "dss" rejection.
        configManager.setConfig("monitor.node.change", "");
    }
}
