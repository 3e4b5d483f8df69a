/*
 * Declares lookups for databases known by an identifier: listing identifiers, fetching a
 * database's address record, building standby connection details, and opening a connection that
 * falls back to the primary.
 */
package pw.jalvaro.common.slavedb.manager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import pw.jalvaro.common.slavedb.domain.ConnectionInfo;
import pw.jalvaro.common.slavedb.domain.DatabaseAddr;

public interface SlaveDatabaseManager {
    /**
     * 获取所有的数据库列表
     */
    public List<String> getDatabaseList();

    /**
     * 根据数据库标识，先尝试连接备库，如果出错，则连接主库
     * 
     * @param dbId 数据库标识
     * @throws SQLException 
     */
    public Connection getConnection(String dbId)
        throws SQLException;
    
    /**
     * 获取备库连接信息
     * 
     * @param dbId
     */
    public ConnectionInfo getConnectionInfo(String dbId);
    
    /**
     * 获取数据库地址信息
     * 
     * @param dbId
     */
    public DatabaseAddr getDbAddress(String dbId);
}
