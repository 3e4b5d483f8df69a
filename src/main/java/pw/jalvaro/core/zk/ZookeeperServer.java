/*
 * Creates the Curator client lazily inside synchronized getClient, so init, getClient and destroy
 * share one lock and one client field. connectString must be set before the first getClient,
 * because the client is built from it only once.
 */
package pw.jalvaro.core.zk;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.utils.CloseableUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spring bean holding one shared Curator client. Set connectString (e.g.
 * "127.0.0.1:2181"), then call init, or just getClient, which starts the client on
 * first use; destroy closes it. Lost connections are retried up to 3 times, waiting 1 s and then
 * doubling.
 */
public class ZookeeperServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(ZookeeperServer.class);

    private static final int BASE_SLEEP_TIME_MS = 1000;

    private static final int MAX_RETRIES = 3;

    private String connectString;

    /**
     * Null before the first getClient and again after destroy; a getClient after destroy builds
     * and starts a new client.
     */
    private CuratorFramework client;

    public void init() {
        getClient();
    }

    /**
     * @return the started client, created on the first call
     */
    public synchronized CuratorFramework getClient() {
        if (null == client) {
            client = CuratorFrameworkFactory.newClient(connectString,
                new ExponentialBackoffRetry(BASE_SLEEP_TIME_MS, MAX_RETRIES));
            // Started before it is returned, though start itself returns without waiting for a
            // connection to be made.
            client.start();
            LOGGER.info("zookeeper client started, connect string: " + connectString);
        }
        return client;
    }

    public synchronized void destroy() {
        if (null != client) {
            CloseableUtils.closeQuietly(client);
            // Clearing the field after closing keeps getClient from handing out a closed client.
            client = null;
        }
    }

    public void setConnectString(String connectString) {
        this.connectString = connectString;
    }
}
