/*
 * Checks that a Spring context built from slavedb.xml decrypts a database password stored
 * encrypted in a settings file, and that the slave database manager connects with it. Setup writes
 * a temporary properties file holding the encrypted password and its key, and publishes its path
 * as a system property. It then starts the context, rewrites the database_addr rows and fires the
 * change event so the manager reloads them. userdb has a reachable slave, while userdb_2 has a
 * slave URL naming a missing database, which makes the manager fall back to the master.
 */
package pw.jalvaro.common.slavedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import pw.jalvaro.common.config.service.ConfigManager;
import pw.jalvaro.common.slavedb.manager.SlaveDatabaseManager;
import pw.jalvaro.core.spring.ext.CustomPropertyPlaceholderConfigurer;
import pw.jalvaro.core.utils.EDToolsEnhance;

/**
 * Encrypted settings, and reads from a slave database whose password is stored encrypted. The slave
 * is the test database under the address localhost, the master the same under 127.0.0.1.
 */
public class SlaveDatabaseTest
{
    private static TestingServer zk;
    
    private static File secrets;
    
    private static ClassPathXmlApplicationContext context;
    
    private static JdbcTemplate jdbc;
    
    private static String password;
    
    private static SlaveDatabaseManager manager;
    
    @BeforeClass
    public static void start() throws Exception
    {
        // An in-process ZooKeeper server, whose address must be in the system properties before
        // the context starts.
        zk = new TestingServer();
        System.setProperty("zk.connect", zk.getConnectString());
        Properties test = PropertiesLoaderUtils.loadAllProperties("test.properties");
        // System properties override the values in test.properties, so a run can point at another
        // database.
        String url = System.getProperty("jdbc.url", test.getProperty("jdbc.url"));
        password = System.getProperty("jdbc.password", test.getProperty("jdbc.password"));
        // encode returns the ciphertext and the key it needs under encryptedContent and
        // encryptedKey, and both go into the file.
        Map<String, String> encoded = EDToolsEnhance.encode(password);
        Properties settings = new Properties();
        settings.setProperty("jdbc.userdb.url", url);
        settings.setProperty("jdbc.userdb_2.url", url.substring(0, url.lastIndexOf('/') + 1) + "no_such_db");
        settings.setProperty("jdbc.userdb.driverClassName", "org.mariadb.jdbc.Driver");
        settings.setProperty("jdbc.userdb.username", System.getProperty("jdbc.username", test.getProperty("jdbc.username")));
        settings.setProperty("jdbc.userdb.password", encoded.get("encryptedContent"));
        settings.setProperty("jdbc.userdb.password.encodekey", encoded.get("encryptedKey"));
        // logdb's password is written in plain text, for the excluded case checked below.
        settings.setProperty("jdbc.logdb.password", password);
        secrets = File.createTempFile("jalvaro-secrets", ".properties");
        try (OutputStream out = new FileOutputStream(secrets))
        {
            settings.store(out, null);
        }
        System.setProperty("jalvaro.test.secrets", secrets.getAbsolutePath());
        context = new ClassPathXmlApplicationContext("spring/slavedb.xml");
        manager = context.getBean(SlaveDatabaseManager.class);
        
        jdbc = new JdbcTemplate(context.getBean("dataSource", javax.sql.DataSource.class));
        // Earlier rows for the two ids are removed first so the inserts cannot clash.
        jdbc.update("DELETE FROM database_addr WHERE db_id IN (?, ?)", "userdb", "userdb_2");
        jdbc.update("INSERT INTO database_addr (db_id, master_addr, slave_addr) VALUES (?, ?, ?)", "userdb",
            "127.0.0.1", "localhost");
        jdbc.update("INSERT INTO database_addr (db_id, master_addr, slave_addr) VALUES (?, ?, ?)", "userdb_2",
            "127.0.0.1", "127.0.0.1");
        // the addresses are reloaded on the change event
        context.getBean(ConfigManager.class).setConfig("SlaveDbChanged", System.nanoTime());
        // Waits up to 500 × 20 ms = 10 s for both databases to be listed, and stops early once
        // they are.
        for (int i = 0; i < 500 && manager.getDatabaseList().size() < 2; i++)
        {
            Thread.sleep(20);
        }
    }
    
    @AfterClass
    public static void stop() throws Exception
    {
        // The rows are removed before the context is closed, because jdbc uses the context's data
        // source.
        jdbc.update("DELETE FROM database_addr WHERE db_id IN (?, ?)", "userdb", "userdb_2");
        context.close();
        zk.close();
        secrets.delete();
        // Clearing the property keeps later tests in the same JVM from reading the deleted file.
        System.clearProperty("jalvaro.test.secrets");
    }
    
    @Test
    public void encryptedPropertiesAreDecrypted()
    {
        // The userdb pool receives the decrypted password.
        assertEquals(password, context.getBean("userdb", BasicDataSource.class).getPassword());
        // excluded: taken as written
        assertEquals(password, context.getBean("logdb", BasicDataSource.class).getPassword());
        // The configurer still holds the stored, encrypted form of the property.
        String stored = context.getBean(CustomPropertyPlaceholderConfigurer.class).getProperty("jdbc.userdb.password");
        assertFalse(stored.contains(password));
    }
    
    @Test
    public void slaveIsReadWithTheDecryptedPassword() throws Exception
    {
        assertTrue(manager.getDatabaseList().contains("userdb"));
        assertEquals(password, manager.getConnectionInfo("userdb").getPassword());
        try (Connection conn = manager.getConnection("userdb"))
        {
            // The URL shows the slave host, and the class name shows the connection does not come
            // from a dbcp pool.
            assertTrue(conn.getMetaData().getURL().startsWith("jdbc:mariadb://localhost/"));
            assertFalse(conn.getClass().getName().startsWith("org.apache.commons.dbcp"));
            // SELECT 1 proves the slave accepts the decrypted credentials.
            ResultSet rs = conn.createStatement().executeQuery("SELECT 1");
            assertTrue(rs.next());
        }
    }
    
    @Test
    public void failedSlaveFallsBackToTheMaster() throws Exception
    {
        // userdb_2 has its own URL but the user and password of userdb
        assertEquals("jdbc:mariadb://127.0.0.1:3306/no_such_db", manager.getConnectionInfo("userdb_2").getURL());
        try (Connection conn = manager.getConnection("userdb_2"))
        {
            // The missing database makes the slave connection fail, so the connection comes from a
            // dbcp pool; isValid with a one-second timeout shows that it works.
            assertTrue(conn.getClass().getName().startsWith("org.apache.commons.dbcp"));
            assertTrue(conn.isValid(1));
        }
        try
        {
            // An id with no database_addr row raises NoSuchElementException naming that id.
            manager.getConnection("nodb");
            fail("unknown database");
        }
        catch (NoSuchElementException e)
        {
            assertTrue(e.getMessage().contains("nodb"));
        }
    }
}
