/*
 * Plain bean holding one setting, the database count, which is 0 until set.
 */
package pw.jalvaro.core.db.dao;

/**
 * 数据源信息
 */
public class DataSourceInfo
{
    /**
     * 数据库数量
     */
    private int dbCount;
    
    public int getDbCount()
    {
        return dbCount;
    }
    
    public void setDbCount(int dbCount)
    {
        this.dbCount = dbCount;
    }
}
