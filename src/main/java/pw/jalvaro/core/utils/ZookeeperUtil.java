/*
 * Wraps single Curator node operations, all in the same pattern: run one builder call, and turn
 * any exception it throws into ZookeeperException with the path in the message. Only
 * safeCreateNode tolerates a node that already exists; createNode fails on an existing node and
 * deleteNode on a missing one.
 */
package pw.jalvaro.core.utils;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

import pw.jalvaro.core.exception.ZookeeperException;

/**
 * Curator 节点操作工具，失败时抛出 ZookeeperException
 */
public final class ZookeeperUtil {
    private ZookeeperUtil() {
    }

    /**
     * 节点不存在时创建（含父节点）；已存在时不修改
     * @param client zk 客户端
     * @param path 节点路径
     * @param data 节点数据
     * @throws ZookeeperException
     */
    public static void safeCreateNode(CuratorFramework client, String path, byte[] data)
        throws ZookeeperException {
        try {
            // checkExists gives null only when the node is absent; otherwise the existing node and
            // its data are left untouched.
            if (null == client.checkExists().forPath(path)) {
                // creatingParentsIfNeeded builds missing ancestors. For example, "/a/b/c" with
                // only "/a" present also creates "/a/b"; data goes on the final node.
                client.create().creatingParentsIfNeeded().forPath(path, data);
            }
        } catch (KeeperException.NodeExistsException e) {
            // created by another client between the check and the create
            return;
        } catch (Exception e) {
            // Exception is caught because Curator's forPath declares it; the original is kept as
            // the cause.
            throw new ZookeeperException("create node '" + path + "' failed", e);
        }
    }

    /**
     * 创建空的持久节点
     * @param client zk 客户端
     * @param path 节点路径
     * @throws ZookeeperException 节点已存在或创建失败
     */
    public static void createNode(CuratorFramework client, String path) throws ZookeeperException {
        try {
            // No mode is given, so the node is persistent. No parents are created, so a missing
            // parent makes this fail.
            client.create().forPath(path, new byte[0]);
        } catch (Exception e) {
            throw new ZookeeperException("create node '" + path + "' failed", e);
        }
    }

    /**
     * 删除节点
     * @param client zk 客户端
     * @param path 节点路径
     * @throws ZookeeperException 节点不存在或删除失败
     */
    public static void deleteNode(CuratorFramework client, String path) throws ZookeeperException {
        try {
            // Deletes without a version check. A node that still has children cannot be deleted,
            // and that too ends in ZookeeperException.
            client.delete().forPath(path);
        } catch (Exception e) {
            throw new ZookeeperException("delete node '" + path + "' failed", e);
        }
    }

    /**
     * 创建临时顺序节点，例如前缀 "/lock/12-" 得到 "/lock/12-0000000007"
     * @param client zk 客户端
     * @param prefix 节点路径前缀
     * @param data 节点数据
     * @return 实际创建的完整路径
     * @throws ZookeeperException
     */
    public static String createEphemeralSequentialNode(CuratorFramework client, String prefix, byte[] data)
        throws ZookeeperException {
        try {
            // The server appends a ten-digit counter to the prefix, and the node disappears when
            // this client's session ends. Callers must use the returned path, not the prefix.
            return client.create().withMode(CreateMode.EPHEMERAL_SEQUENTIAL).forPath(prefix, data);
        } catch (Exception e) {
            throw new ZookeeperException("create node '" + prefix + "' failed", e);
        }
    }
}
