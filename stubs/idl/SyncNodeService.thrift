/*
 * Stand-in IDL for an outside service, written from its callers
 * (monitor/thrift/server/{SyncNodeServiceImpl,ThriftNodeUtils}, monitor/thrift/client/SyncNodeClient).
 * Pushes service nodes to the monitor; ServiceNode carries the nineteen fields ThriftNodeUtils copies.
 */
namespace java com.huawei.sharedrive.thrift.syncnode

struct ServiceNode {
    1: string checkPath,
    2: i32 clusterId,
    3: string clusterName,
    4: string clusterType,
    5: i32 dcId,
    6: string innerAddr,
    7: string managerIp,
    8: string managerPort,
    9: string name,
    10: string natAddr,
    11: string natPath,
    12: i32 priority,
    13: i32 runStatus,
    14: i64 runStatusUpdateTime,
    15: i32 status,
    16: string serviceAddr,
    17: i32 regionId,
    18: string runStatusDesc,
    19: string innerPort
}

exception TBusinessException {
    1: i32 status,
    2: string message
}

service SyncNodeService {
    void syncNode(1: list<ServiceNode> nodes) throws (1: TBusinessException e)
}
