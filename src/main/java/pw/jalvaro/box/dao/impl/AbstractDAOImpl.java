/*
 * Base for DAO implementations that looks up iBATIS SqlMapClientTemplate beans by name from the
 * Spring context instead of having them injected. Spring passes the context to
 * setApplicationContext, and init, run after that, fills each template field still null. Each
 * lookup has its own try block, so a missing bean leaves only that field null. Subclasses read
 * sqlMapClientTemplate directly and the user-log template through getUserLogTemplate.
 */
package pw.jalvaro.box.dao.impl;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.orm.ibatis.SqlMapClientTemplate;

/**
 * 用于为dao的实现类自动注入模板
 * 
 */
public abstract class AbstractDAOImpl implements ApplicationContextAware
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractDAOImpl.class);

    protected SqlMapClientTemplate sqlMapClientTemplate;
    
    private BasicDataSource userlogdb;
    
    private SqlMapClientTemplate userLogSqlMapClientTemplate;

    private SqlMapClientTemplate monitorSqlMapClientTemplate;
    
    private SqlMapClientTemplate logSqlMapClientTemplate;
    
    /**
     * Static, so every subclass instance shares the last context set, and getApplicationContext
     * works from code that holds no DAO instance.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
    {
        AbstractDAOImpl.applicationContext = applicationContext;
    }
    
    public static ApplicationContext getApplicationContext()
    {
        return applicationContext;
    }

    @PostConstruct
    public void init()
    {
        try{
            if(userLogSqlMapClientTemplate == null){
                userLogSqlMapClientTemplate  = (SqlMapClientTemplate) applicationContext.getBean("userLogSqlMapClientTemplate");
                // The user-log template is also given the userlogdb data source bean; if that
                // lookup or cast fails, the template stays assigned with whatever data source it
                // already had.
                userLogSqlMapClientTemplate.setDataSource((DataSource)applicationContext.getBean("userlogdb"));
            }
            
        }catch(Exception e){
            LOGGER.warn("user log template not set up", e);
        }
        
        try{
            if(logSqlMapClientTemplate == null) {
                logSqlMapClientTemplate  = (SqlMapClientTemplate) applicationContext.getBean("logSqlMapClientTemplate");
            }
            
        }catch(Exception e){
            
        }
        
        try{
            if (sqlMapClientTemplate == null) sqlMapClientTemplate  = (SqlMapClientTemplate) applicationContext.getBean("sqlMapClientTemplate");
        }catch(Exception e){
            LOGGER.warn("sqlMapClientTemplate not found", e);
        }
        
        try{
            
            if(monitorSqlMapClientTemplate == null) monitorSqlMapClientTemplate  = (SqlMapClientTemplate) applicationContext.getBean("monitorSqlMapClientTemplate");
            
        }catch(Exception e){
            
        }
        
       
        
        // These lookups repeat the ones above and act only on fields still null, so they try the
        // same getBean again after an earlier failure.
        try{
            if(logSqlMapClientTemplate == null) {
                logSqlMapClientTemplate  = (SqlMapClientTemplate) applicationContext.getBean("logSqlMapClientTemplate");
            }
        }catch(Exception e){
            
        }
        
        try{
            if (sqlMapClientTemplate == null) sqlMapClientTemplate  = (SqlMapClientTemplate) applicationContext.getBean("sqlMapClientTemplate");
        }catch(Exception e){
            
        }
        
        try{
            
            if(monitorSqlMapClientTemplate == null) monitorSqlMapClientTemplate  = (SqlMapClientTemplate) applicationContext.getBean("monitorSqlMapClientTemplate");
            
        }catch(Exception e){
            
        }
    }
    protected SqlMapClientTemplate getUserLogTemplate(){
        return userLogSqlMapClientTemplate;
    }
}
