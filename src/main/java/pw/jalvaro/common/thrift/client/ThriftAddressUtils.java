/*
 * Turns monitored service nodes into Thrift host-and-port pairs, picking which of each node's
 * addresses to use from an address-type string.
 */
package pw.jalvaro.common.thrift.client;

import java.util.ArrayList;
import java.util.List;

import pw.jalvaro.common.monitor.domain.ServiceNode;

public final class ThriftAddressUtils {
    public static final String ADDRESS_TYPE_PRIVATE = "private";

    public static final String ADDRESS_TYPE_MANAGER = "manager";

    public static final String ADDRESS_TYPE_SERVICE = "service";

    private ThriftAddressUtils() {
    }

    /**
     * 根据地址类型构建thrift服务地址列表
     */
    public static List<ThriftServiceAddress> buildThriftServiceList(
        List<ServiceNode> serviceNodeList, String addressType) {
        // The output keeps input order, one address per node; an empty input gives an empty list.
        List<ThriftServiceAddress> addressList = new ArrayList<ThriftServiceAddress>(
            serviceNodeList.size());

        // Types match ignoring case; any other value, null included, takes the last branch.
        if (ADDRESS_TYPE_PRIVATE.equalsIgnoreCase(addressType)) {
            for (ServiceNode node : serviceNodeList) {
                ThriftServiceAddress address = new ThriftServiceAddress(node.getInnerAddr(),
                    Integer.parseInt(node.getInnerPort()));
                addressList.add(address);
            }
        } else if (ADDRESS_TYPE_MANAGER.equalsIgnoreCase(addressType)) {
            for (ServiceNode node : serviceNodeList) {
                ThriftServiceAddress address = new ThriftServiceAddress(node.getManagerIp(),
                    Integer.parseInt(node.getManagerPort()));
                addressList.add(address);
            }
        } else {
            for (ServiceNode node : serviceNodeList) {
                // This branch pairs the service address with the manager port; a port string that
                // is not a decimal int makes parseInt throw NumberFormatException, and no list is
                // returned.
                ThriftServiceAddress address = new ThriftServiceAddress(node.getServiceAddr(),
                    Integer.parseInt(node.getManagerPort()));
                addressList.add(address);
            }
        }

        return addressList;
    }

}
