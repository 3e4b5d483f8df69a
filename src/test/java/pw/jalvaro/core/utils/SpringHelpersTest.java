/*
 * Starts an in-process ZooKeeper, then builds one Spring context from spring/helpers.xml and
 * checks the static helpers against it: bean lookup, messages, properties, ZooKeeper-backed
 * sequences and the DAO base's injected templates. The server must be running and zk.connect must
 * be set before the context is built. The context is closed before the server stops, and all tests
 * share both.
 */
package pw.jalvaro.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.Locale;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.orm.ibatis.SqlMapClientTemplate;
import org.springframework.test.util.ReflectionTestUtils;

import pw.jalvaro.box.dao.impl.AbstractDAOImpl;
import pw.jalvaro.core.exception.BussinessException;
import pw.jalvaro.core.exception.InnerException;
import pw.jalvaro.core.exception.InternalServerErrorException;

/**
 * SpringContextUtil, I18nUtils, CommonPropertiesUtils, SequenceGenerator and AbstractDAOImpl in
 * one application context.
 */
public class SpringHelpersTest
{
    private static TestingServer zk;
    
    private static ClassPathXmlApplicationContext context;
    
    /**
     * Seeds the sequences: "users" starts from 5000 and every other path from 1000, so the first
     * numbers handed out are 5001 and 1001.
     */
    public static class Seed implements SeedInitializer
    {
        @Override
        public long getSeed(String subPath)
        {
            return "users".equals(subPath) ? 5000L : 1000L;
        }
    }
    
    /**
     * An empty concrete subclass lets the context make a bean of the DAO base so the test can
     * inspect its fields.
     */
    public static class TemplateDao extends AbstractDAOImpl
    {
    }
    
    @BeforeClass
    public static void start() throws Exception
    {
        zk = new TestingServer();
        System.setProperty("zk.connect", zk.getConnectString());
        context = new ClassPathXmlApplicationContext("spring/helpers.xml");
    }
    
    @AfterClass
    public static void stop() throws Exception
    {
        context.close();
        zk.close();
    }
    
    @Test
    public void beansMessagesAndProperties()
    {
        assertSame(context.getBean("messageSource"), SpringContextUtil.getBean(MessageSource.class));
        assertSame(context.getBean("fileSequence"), SpringContextUtil.getBean("fileSequence"));
        // With the message source cleared, toI18n must still resolve keys, so it has to reach a
        // source on its own.
        I18nUtils.setMessageSource(null);
        assertEquals("File deleted", I18nUtils.toI18n("file.deleted", Locale.US));
        assertEquals("\u6587\u4ef6\u5df2\u5220\u9664", I18nUtils.toI18n("file.deleted", new Locale("zh")));
        assertEquals("\u4f60\u597d Ann", I18nUtils.toI18n("greeting", Locale.CHINA, new Object[] {"Ann"}));
        // Locale.GERMANY has no text of its own here, so it gets the English one.
        assertEquals("Hello Ann", I18nUtils.toI18n("greeting", Locale.GERMANY, new Object[] {"Ann"}));
        assertEquals("jalvaro-test", CommonPropertiesUtils.getProperty("app.name"));
        assertEquals("none", CommonPropertiesUtils.getProperty("app.missing", "none"));
        
        // A null class and a null name fail with different project exceptions. An unknown bean
        // name and an unknown message key pass Spring's own exceptions through.
        assertThrows(InnerException.class, () -> SpringContextUtil.getBean((Class<?>) null));
        assertThrows(InternalServerErrorException.class, () -> SpringContextUtil.getBean((String) null));
        assertThrows(NoSuchBeanDefinitionException.class, () -> SpringContextUtil.getBean("noSuchBean"));
        assertThrows(NoSuchMessageException.class, () -> I18nUtils.toI18n("no.such.key", Locale.US));
    }
    
    @Test
    public void sequencesIncreaseAcrossInstances()
    {
        // The two generator beans share one counter per path, so alternating calls give
        // consecutive numbers starting at seed + 1. The expected values assume this is the first
        // use of both paths, which holds because each class run starts a fresh server.
        SequenceGenerator one = context.getBean("fileSequence", SequenceGenerator.class);
        SequenceGenerator two = context.getBean("otherFileSequence", SequenceGenerator.class);
        assertEquals(1001L, one.getSequence("file-ids"));
        assertEquals(1002L, two.getSequence("file-ids"));
        assertEquals(1003L, one.getSequence("file-ids"));
        assertEquals(5001L, two.getSequence("users"));
        assertEquals(5002L, one.getSequence("users"));
        // A path containing a slash, "no/parent", must be rejected with BussinessException.
        assertThrows(BussinessException.class, () -> one.getSequence("no/parent"));
    }
    
    @Test
    public void daoBaseFindsItsTemplatesByName()
    {
        TemplateDao dao = context.getBean(TemplateDao.class);
        // Each of the DAO base's three template fields must hold the bean of the same name, and
        // getUserLogTemplate must return a template whose data source is the userlogdb bean.
        for (String name : new String[] {"sqlMapClientTemplate", "monitorSqlMapClientTemplate", "logSqlMapClientTemplate"})
        {
            assertSame(name, context.getBean(name), ReflectionTestUtils.getField(dao, name));
        }
        SqlMapClientTemplate userLog = (SqlMapClientTemplate) ReflectionTestUtils.invokeMethod(dao, "getUserLogTemplate");
        assertSame(context.getBean("userlogdb"), userLog.getDataSource());
    }
}
