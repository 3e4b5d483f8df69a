/*
 * Keeps configuration values in ZooKeeper child nodes under configRoot and pushes each new or
 * changed value to registered ConfigListener objects. init gets the client, makes sure the root
 * node exists, then lists the children with a one-shot child watcher and reads every child with a
 * one-shot data watcher. The watchers and the reconnect listener call back into the same refresh
 * and check methods, and those methods register the watches again on each read. checkConfData
 * compares each node's version against configMap, so only new or changed nodes are deserialized
 * and handed to listeners. setConfig writes in the other direction: it creates or overwrites a
 * node, and ZooKeeper then fires the watchers that were set.
 */
package pw.jalvaro.common.config.service.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.config.service.ConfigListener;
import pw.jalvaro.common.config.service.ConfigManager;
import pw.jalvaro.core.utils.ZookeeperUtil;
import pw.jalvaro.core.zk.ZookeeperServer;

/**
 * setZookeeperServer and setConfigRoot must be called before init, because init and every path
 * built here depend on them.
 */
public class ConfigManagerImpl implements ConfigManager {
    /**
     * ZooKeeper fires this once on a change to configRoot's child list; only the re-list in
     * doRefreshConfList registers it again.
     */
    private class NodeListWatcher implements Watcher {

        @Override
        public void process(WatchedEvent event) {

            // Type None reports a connection-state change, not a node change, so it is only
            // logged; reconnects are handled by MyConnectionStateListener.
            if (event.getType() == Event.EventType.None) {
                LOGGER.warn("receive a none type event, content = " + event.toString());
                return;
            }

            // Failures are only logged, because the watcher thread has no caller to pass them to.
            try {
                doRefreshConfList();
            }
            catch (Exception e) {
                LOGGER.error("error occur when get children for " + configRoot, e);
            }
        }
    }

    /**
     * Fires once when a watched child's data changes; checkConfData re-reads the node and
     * registers a fresh watch.
     */
    private class NodeDataWatcher implements Watcher {

        @Override
        public void process(WatchedEvent event) {
            // Other types, such as NodeDeleted or None, are ignored, so deleting a node causes no
            // listener call from here.
            if (event.getType() != Event.EventType.NodeDataChanged) {
                LOGGER.warn("receive a event, type isn't node data changed, content = " + event.toString());
                return;
            }

            // The event path is the full node path, configRoot + '/' + key; doConfDataChanged cuts
            // it back to the key.
            String path = event.getPath();
            try {
                LOGGER.info("get data for path [ " + path + " ]");
                doConfDataChanged(path);
            }
            catch (Exception e) {
                LOGGER.error("error occur when get data for " + path, e);
            }
        }
    }


    /**
     * 重新连接之后需要重新更新所有的数据<br/>
     *
     */
    private class MyConnectionStateListener implements ConnectionStateListener {

        @Override
        public void stateChanged(CuratorFramework curatorFramework, ConnectionState newState) {
            LOGGER.warn("receive a state change, new state = " + newState.name());
            // Only RECONNECTED triggers a full re-list and re-read, so values changed while the
            // connection was down are compared against configMap and delivered; other states are
            // only logged.
            if (newState == ConnectionState.RECONNECTED) {
                try {
                    doRefreshConfList();
                }
                catch (Exception e) {
                    LOGGER.error("error occur when refresh data for " + configRoot, e);
                }
            }
        }

    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigManagerImpl.class);

    private ZookeeperServer zookeeperServer;

    /** 配置项 root 路径 **/
    private String configRoot;

    /**
     * Set by init from zookeeperServer; every other method needs init to have run first.
     */
    private CuratorFramework client;

    /**
     * The same watcher instances are handed to ZooKeeper on every registration.
     */
    private NodeListWatcher nodeListWatcher = new NodeListWatcher();

    private NodeDataWatcher nodeDataWatcher = new NodeDataWatcher();

    private MyConnectionStateListener myConnectionStateListener = new MyConnectionStateListener();

    /**
     * 在本地存放配置服务器的信息，用来减少不必要的通知 --同时可以用来作为配置项是否存在的依据
     */
    private final Map<String, Long> configMap = new HashMap<String, Long>(10);

    /**
     * Copy-on-write, so watcher and connection threads can iterate while other threads register or
     * unregister listeners; each notification pass sees a snapshot of the list.
     */
    private CopyOnWriteArrayList<ConfigListener> listeners = new CopyOnWriteArrayList<ConfigListener>();

    /**
     * Order matters: every later step needs the client, and the root must exist before its
     * children can be listed. Any exception propagates to the caller.
     */
    public void init() throws Exception {

        client = zookeeperServer.getClient();

        // 初始化root路径
        ZookeeperUtil.safeCreateNode(client, this.configRoot, new byte[0]);

        // 初始化逻辑
        doRefreshConfList();

        // Registered last; from here on, every RECONNECTED state runs doRefreshConfList again.
        client.getConnectionStateListenable().addListener(myConnectionStateListener);

    }

    /**
     * 创建节点，节点已存在时返回 false
     * 
     * @param path 路径
     * @param data 数据
     * @throws Exception
     */
    private boolean safeCreateNode(String path, byte[] data) throws Exception {

        // Creation is tried first and NodeExistsException is treated as the already-present case,
        // so there is no separate exists check that another writer could slip in between.
        try {
            // 创建节点
            client.create().forPath(path, data);
            return true;
        }
        catch (KeeperException.NodeExistsException e) {
            LOGGER.debug("node '" + path + "' is already existed.");
            // Any other KeeperException propagates to the caller.
            return false;
        }
    }

    /**
     * 刷新需要更新的配置项,包括init/状态变更之后
     * 
     * @throws Exception
     */
    private void doRefreshConfList() throws Exception {
        // 关闭的情况下就不再重试
        if (client.getState() == CuratorFrameworkState.STOPPED) {
            // A stopped client can neither read nor set watches, so a refresh after shutdown ends
            // here quietly.
            return;
        }

        // 首先在 path 下面 注册监听器--========开启监听=======-- 除状态监听之外的所有监听
        List<String> list = client.getChildren().usingWatcher(nodeListWatcher).forPath(configRoot);

        // The child list read above also registers nodeListWatcher again. Every child is then
        // checked, and the version comparison skips those that have not changed.
        refreshAllConfData(list);
    }

    /**
     * 刷新配置信息
     * 
     * @throws Exception
     */
    private void refreshAllConfData(List<String> list) throws Exception {

        for (String key : list) {
            checkConfData(key);
        }
    }

    private void doConfDataChanged(String path) throws Exception {

        if (client.getState() == CuratorFrameworkState.STOPPED) {
            LOGGER.warn("client state is stopped.");
            return;
        }
        // The key is the text after the last slash: for '/conf/db' the index is 5, then 6, and the
        // key is 'db'. No slash (-1), a slash only at position 0, or a trailing slash all return
        // without a check.
        int index = path.lastIndexOf('/');
        if (index <= 0) {
            return;
        }
        index = index + 1;
        if (index >= path.length()) {
            return;
        }
        String key = path.substring(index);
        checkConfData(key);
    }

    /**
     * 校验配置项 <br/>
     * 唯一判断配置项是否更新的依据是version (ZooKeeper's change counter of the node)
     * 
     * @throws Exception
     */
    private void checkConfData(String key) throws Exception {

        // The key is joined back onto configRoot, so only direct children are read. The getData
        // call fetches both data and Stat and registers a new data watch on this node.
        String path = configRoot + '/' + key;
        Stat stat = new Stat();

        // 叶子节点注册监听 ----仅仅监听数据项的修改情况----
        byte[] data = client.getData().storingStatIn(stat).usingWatcher(nodeDataWatcher).forPath(path);

        // Version is ZooKeeper's per-node data change counter. For example, the first read of 'db'
        // at version 0 stores 0 and notifies; a later read at 3 stores 3 and notifies; another
        // read at 3, as every re-list produces, only logs a warning.
        boolean isChanged = false;
        long version = stat.getVersion();
        // configMap is a plain HashMap reached from the init, watcher and reconnect threads, so
        // all access goes through this lock.
        synchronized (configMap) {
            if (configMap.containsKey(key)) {
                long lastVersion = configMap.get(key);
                if (version != lastVersion) {
                    // 只要version != lastVersion就更新map
                    configMap.put(key, version);
                    isChanged = true;
                }
                else {
                    LOGGER.warn("get data for '" + path + "', version == lastVersion, version:" + version);
                }
            }
            else {
                configMap.put(key, version);
                isChanged = true;
            }
        }

        // 通知Listener的操作放在synchronized之外
        if (isChanged) {
            // Listeners run outside the lock, so a slow listener cannot hold up other checks.
            LOGGER.info("notify change for path [ " + key + " ]");
            notifyListeners(key, data);
        }
    }

    private void notifyListeners(String key, byte[] data) {

        // 反序列化
        Object obj = null;
        // Null or empty data, and any failed deserialization, leave obj null. Listeners are still
        // called in every case, which is why the listener contract allows null.
        if (data != null && data.length > 0) {
            try {
                obj = SerializationUtils.deserialize(data);
            }
            catch (SerializationException e) {
                // A ClassNotFoundException cause means the stored class is not on this classpath;
                // it is logged apart from other decoding errors.
                if (e.getCause() instanceof ClassNotFoundException) {
                    LOGGER.warn("Such Notify Is Not Support. key is " + key, e);
                }
                else {
                    LOGGER.warn("deserialize zookeeper data failed, key is " + key, e);
                }
            }
        }

        // 通知监听器
        for (ConfigListener listener : listeners) {
            // The list accepts null entries; they are skipped here.
            if (null != listener) {
                notifyListener(listener, key, obj);
            }
        }
    }

    private void notifyListener(ConfigListener listener, String key, Object obj) {
        // Each listener's Exception is caught and logged, so one failing listener does not stop
        // the others from being notified.
        try {
            listener.configChanged(key, obj);
        }
        catch (Exception e) {
            LOGGER.warn("notify " + listener.getClass().getName() + " failed, key is " + key, e);
        }
    }

    /**
     * Uses Java serialization, the same format notifyListeners decodes. A new node is created
     * holding the data; otherwise setData overwrites it with no expected version, so the last
     * writer wins. Any failure is rethrown as IllegalStateException.
     */
    @Override
    public void setConfig(String key, Serializable o) {
        // 创建节点 setdata
        String path = configRoot + '/' + key;
        byte[] data = SerializationUtils.serialize(o);
        try {
            boolean isCreated = safeCreateNode(path, data);
            if (!isCreated) {
                client.setData().forPath(path, data);
            }
        }
        catch (Exception e) {
            LOGGER.error("Fail in setConfig", e);
            throw new IllegalStateException("Fail in setConfig " + key, e);
        }
    }

    public void setZookeeperServer(ZookeeperServer zookeeperServer) {
        this.zookeeperServer = zookeeperServer;
    }

    public void setConfigRoot(String configRoot) {
        this.configRoot = configRoot;
    }

    @Override
    public void registListener(ConfigListener cl) {
        listeners.add(cl);
    }

    @Override
    public void unRegistListener(ConfigListener cl) {
        listeners.remove(cl);
    }

    public void setListeners(List<ConfigListener> listeners) {
        // Appends to the current listeners rather than replacing them.
        this.listeners.addAll(listeners);
    }
}
