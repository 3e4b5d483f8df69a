/*
 * Keeps an in-memory table of database address records, loaded from DatabaseAddrDAO by init and
 * reloaded when a SlaveDbChanged configuration event arrives. For an identifier, getConnectionInfo
 * combines that table with jdbc.* properties from the placeholder configurer. It swaps the URL's
 * IPv4 host for the record's slave address, and it decrypts the password and caches it per
 * property key. getConnection first opens a direct DriverManager connection with those details.
 * Only if that fails with a connection or driver-loading error does it take a DataSource bean
 * named after the identifier from the Spring context. The DAO must be set before init, and the
 * configurer and application context before any lookup.
 */
package pw.jalvaro.common.slavedb.manager.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.wcc.crypt.Crypter;
import org.wcc.crypt.CrypterFactory;

import pw.jalvaro.common.config.service.ConfigListener;
import pw.jalvaro.common.slavedb.dao.DatabaseAddrDAO;
import pw.jalvaro.common.slavedb.domain.ConnectionInfo;
import pw.jalvaro.common.slavedb.domain.DatabaseAddr;
import pw.jalvaro.common.slavedb.manager.SlaveDatabaseManager;
import pw.jalvaro.core.spring.ext.CustomPropertyPlaceholderConfigurer;

public class SlaveDatabaseManagerImpl implements ConfigListener, ApplicationContextAware,
    SlaveDatabaseManager {
    /**
     * IP段的正则表达式
     */
    private static final String IP_REG = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";

    private static Logger logger = LoggerFactory.getLogger(SlaveDatabaseManagerImpl.class);

    /**
     * 侦听配置值的变化事件，如果发生变化，就需要刷新本地的数据库地址，让新的连接生效
     */
    private static final String SLAVE_DB_ADDRESS_CHANGE_KEY = "SlaveDbChanged";

    /**
     * Replaced as a whole by refreshAddressMap and not changed in place afterwards, so a reader
     * that copies the reference gets a consistent snapshot; it stays empty until init runs.
     */
    private volatile Map<String, DatabaseAddr> addressMap = new HashMap<String, DatabaseAddr>(10);

    private ApplicationContext context;

    private DatabaseAddrDAO databaseAddrDAO;

    /**
     * Guards only the read and write of the addressMap reference; no work on the map itself
     * happens while it is held.
     */
    private final Object lock = new Object();

    private CustomPropertyPlaceholderConfigurer propertyPlaceholderConfigurer;

    /**
     * Decrypted passwords keyed by encode-key property name, e.g. jdbc.order.password.encodekey;
     * init and every address change event clear it, so credentials are re-read afterwards.
     */
    private volatile Map<String, String> decryptedPasswords = new ConcurrentHashMap<String, String>(20);

    /**
     * 初始化方法
     */
    public void init() {
        refreshAddressMap();
        decryptedPasswords.clear();
        logger.info("SlaveDatabaseManagerImpl init successfully.");
    }

    public void setDatabaseAddrDAO(DatabaseAddrDAO databaseAddrDAO) {
        this.databaseAddrDAO = databaseAddrDAO;
    }

    public void setPropertyPlaceholderConfigurer(
        CustomPropertyPlaceholderConfigurer propertyPlaceholderConfigurer) {
        this.propertyPlaceholderConfigurer = propertyPlaceholderConfigurer;
    }

    @Override
    public void setApplicationContext(ApplicationContext context)
        throws BeansException {
        this.context = context;
    }

    private void refreshAddressMap() {
        List<DatabaseAddr> list = this.databaseAddrDAO.getAll();
        // Built on the side and published in one assignment so readers never see a half-filled
        // table; when two records share a dbId, the later one in the DAO list wins.
        Map<String, DatabaseAddr> map = new HashMap<String, DatabaseAddr>(10);
        for (DatabaseAddr addr : list) {
            map.put(addr.getDbId(), addr);
        }

        synchronized (lock) {
            addressMap = map;
        }
    }

    @Override
    public void configChanged(String key, Object value) {
        // Events for any other key, a null key included, are ignored.
        if (!StringUtils.equals(SLAVE_DB_ADDRESS_CHANGE_KEY, key)) {
            return;
        }
        logger.info("receive a " + SLAVE_DB_ADDRESS_CHANGE_KEY + " event.");
        // The password cache empties now and refills lazily on later getConnectionInfo calls.
        decryptedPasswords.clear();
        refreshAddressMap();
    }

    /**
     * 获取所有的数据库列表
     */
    public List<String> getDatabaseList() {
        Map<String, DatabaseAddr> map = null;
        synchronized (lock) {
            map = addressMap;
        }

        // A fresh list is returned, so callers may change it; its order follows HashMap iteration
        // and is not stable.
        List<String> list = new ArrayList<String>(64);
        for (String dbId : map.keySet()) {
            list.add(dbId);
        }
        return list;
    }

    /**
     * 根据数据库标识，先尝试连接备库，如果出错，则连接主库
     * 
     * @param dbId
     * @throws SQLException
     */
    public Connection getConnection(String dbId)
        throws SQLException {
        // An unknown identifier or missing property throws NoSuchElementException here, and that
        // case never reaches the primary fallback below.
        ConnectionInfo info = getConnectionInfo(dbId);
        // Null means the direct attempt failed with SQLException or ClassNotFoundException, both
        // already logged.
        Connection conn = getDirectConnection(info); // 绕过数据库连接池
        if (conn != null) {
            return conn;
        }

        logger.warn("connect to " + dbId + " slave addr failed, use master instead.");
        // The fallback needs a bean whose name equals dbId and which implements DataSource;
        // otherwise getBean or the cast throws.
        DataSource ds = (DataSource) context.getBean(dbId);
        logger.warn("get datasource " + ds.getClass().getName());
        return ds.getConnection();
    }

    private Connection getDirectConnection(ConnectionInfo info) {
        try {
            logger.info("driverClassName: " + info.getDriverClassName());
            // Loading the class runs its static initializer, which is how JDBC drivers register
            // themselves with DriverManager.
            Class.forName(info.getDriverClassName());
            return DriverManager.getConnection(info.getURL(),
                info.getUsername(), info.getPassword());
        } catch (SQLException e) {
            logger.warn("can not establish connection to " + info.getURL(), e);
        } catch (ClassNotFoundException e) {
            logger.warn("ClassNotFoundException", e);
        }
        return null;
    }

    /**
     * 获取备库连接信息
     * 
     * @param realDbId
     */
    public ConnectionInfo getConnectionInfo(String realDbId) {
        String dbId = realDbId;
        ConnectionInfo info = new ConnectionInfo();
        Map<String, DatabaseAddr> map = null;
        synchronized (lock) {
            map = addressMap;
        }

        DatabaseAddr addr = map.get(dbId);
        if (addr == null) {
            throw new NoSuchElementException("there is no such database named '" + dbId + '\'');
        }

        // The URL property uses the full identifier, numeric suffix included, unlike the
        // properties read below.
        String propName = "jdbc." + dbId + ".url";
        String url = this.propertyPlaceholderConfigurer.getProperty(propName);
        if (StringUtils.isBlank(url)) {
            throw new NoSuchElementException("there is no such property named '" + propName + '\'');
        }
        url = url.replaceFirst(IP_REG, addr.getSlaveAddr());
        info.setURL(url);

        // A numeric suffix after the last underscore is dropped so numbered instances share
        // driver, user and password properties: order_2 and order_a_3 become order and order_a,
        // while order_, order_ab and _2 stay as they are (the last because indexOf must be above
        // zero).
        if (dbId.indexOf('_') > 0) {
            int n = dbId.lastIndexOf('_');
            if (n < dbId.length() - 1) {
                String index = dbId.substring(dbId.lastIndexOf('_') + 1);
                if (StringUtils.isNumeric(index)) {
                    dbId = dbId.substring(0, n);
                }
            }
        }

        propName = "jdbc." + dbId + ".driverClassName";
        String driverClassName = this.propertyPlaceholderConfigurer.getProperty(propName);
        if (StringUtils.isBlank(driverClassName)) {
            throw new NoSuchElementException("there is no such property named '" + propName + '\'');
        }
        info.setDriverClassName(driverClassName);

        propName = "jdbc." + dbId + ".username";
        String username = this.propertyPlaceholderConfigurer.getProperty(propName);
        if (StringUtils.isBlank(username)) {
            throw new NoSuchElementException("there is no such property named '" + propName + '\'');
        }
        info.setUsername(username);

        propName = "jdbc." + dbId + ".password";
        String password = this.propertyPlaceholderConfigurer.getProperty(propName);
        if (StringUtils.isBlank(password)) {
            throw new NoSuchElementException("there is no such property named '" + propName + '\'');
        }

        String keyPW = propName + ".encodekey";
        String valuePW = decryptedPasswords.get(keyPW);
        // A blank cached value counts as a miss, so decryption runs again.
        if (StringUtils.isBlank(valuePW)) {
            String key = this.propertyPlaceholderConfigurer.getProperty(keyPW);
            if (StringUtils.isBlank(key)) {
                throw new NoSuchElementException("there is no such property named '" + keyPW + '\'');
            }

            // The stored key is first unwrapped with the root key, and the result then decrypts
            // the configured password.
            Crypter crypter = CrypterFactory.getCrypter("AES_CBC");
            String realKey = crypter.decryptByRootKey(key);
            password = crypter.decrypt(password, realKey);
            info.setPassword(password);
            // Cached under the base-id key name, so every numbered suffix of the same base skips
            // decryption until the next clear.
            decryptedPasswords.put(keyPW, password);
        } else {
            info.setPassword(valuePW);
        }
        return info;
    }

    /**
     * 获取数据库地址信息
     * 
     * @param realDbId
     */
    public DatabaseAddr getDbAddress(String realDbId) {
        Map<String, DatabaseAddr> map = null;
        synchronized (lock) {
            map = addressMap;
        }

        // Returns the record object held in the current table.
        DatabaseAddr addr = map.get(realDbId);
        if (addr == null) {
            throw new NoSuchElementException("there is no such database named '" + realDbId + '\'');
        }
        return addr;
    }

}
