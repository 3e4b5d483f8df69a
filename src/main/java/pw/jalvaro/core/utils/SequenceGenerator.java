/*
 * Issues increasing long values per sub-path, using ZooKeeper through Curator. Each sub-path node
 * under basePath stores an 8-byte seed taken from the SeedInitializer on first use. Each request
 * creates and then deletes a sequential child, and returns the seed plus that child's sequence
 * number plus one.
 */
package pw.jalvaro.core.utils;

import com.google.common.primitives.Longs;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.core.exception.BussinessException;
import pw.jalvaro.core.exception.ZookeeperException;

public class SequenceGenerator {
    private static final Logger LOGGER = LoggerFactory.getLogger(SequenceGenerator.class);

    private CuratorFramework curatorFramework;

    private SeedInitializer seedInitializer;

    private String basePath;

    /**
     * A constructor for SequenceGenerator.
     *
     * @param curatorFramework
     * @param seedInitializer
     * @param basePath
     * @throws ZookeeperException
     */
    public SequenceGenerator(CuratorFramework curatorFramework, SeedInitializer seedInitializer, String basePath)
        throws ZookeeperException {
        this.curatorFramework = curatorFramework;
        this.seedInitializer = seedInitializer;
        this.basePath = basePath;
        ZookeeperUtil.safeCreateNode(curatorFramework, basePath, new byte[0]);
    }

    /**
     * 获取下一个序列值：种子值加上顺序节点的序号
     *
     * @param subPath 序列子路径
     * @return 序列值
     */
    public long getSequence(String subPath) {
        try {
            long seed = this.getSeed(subPath);

            // getSeed runs first because it creates the sub-path node that this sequential child
            // needs as its parent.
            String idPath = this.curatorFramework.create()
                .withMode(CreateMode.PERSISTENT_SEQUENTIAL)
                .forPath(this.basePath + '/' + subPath + "/id-");
            // ZooKeeper appends a zero-padded counter: "id-0000000004" gives 4 + 1 = 5, so with
            // seed 1000 the result is 1005 and the next call gives 1006.
            long increment = Long.parseLong(idPath.substring(idPath.lastIndexOf("-") + 1)) + 1L;

            // delete quickly
            this.curatorFramework.delete().forPath(idPath);

            // The counter lives in the parent, so deleting the child does not free its number for
            // reuse; any failure above is wrapped in BussinessException.
            return seed + increment;
        } catch (Exception e) {
            throw new BussinessException("get sequence error", e);
        }

    }

    public void delete(String subPath) {
        String path = this.basePath + '/' + subPath;
        try {
            // Removing the sub-path node drops its seed and counter, so the next getSequence
            // starts again from a fresh seed; a missing node is only logged.
            this.curatorFramework.delete().forPath(path);
        } catch (KeeperException.NoNodeException e) {
            LOGGER.debug("node '" + path + "' is not exists.");
        } catch (Exception e) {
            throw new BussinessException("delete sequence error", e);
        }
    }

    private long getSeed(String subPath) throws Exception {
        Long start = null;
        try {
            byte[] data = this.curatorFramework.getData().forPath(this.basePath + '/' + subPath);
            // Longs.fromByteArray reads the first 8 bytes as a big-endian long and throws if fewer
            // are stored.
            start = Longs.fromByteArray(data);
        } catch (KeeperException.NoNodeException e) {
            start = this.seedInitializer.getSeed(subPath);
            try {
                this.curatorFramework.create().forPath(this.basePath + '/' + subPath, Longs.toByteArray(start));
            } catch (KeeperException.NodeExistsException e1) {
                // Another caller created the node first, so read its stored seed again; every
                // caller then uses the same starting value.
                return this.getSeed(subPath);
            }
        }
        return start.longValue();
    }
}
