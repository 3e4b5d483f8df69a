/*
 * Reads every database address row through iBatis, using a SqlMapClientTemplate that must be
 * injected through the setter before getAll is called.
 */
package pw.jalvaro.common.slavedb.dao.impl;

import java.util.List;

import org.springframework.orm.ibatis.SqlMapClientTemplate;

import pw.jalvaro.common.slavedb.dao.DatabaseAddrDAO;
import pw.jalvaro.common.slavedb.domain.DatabaseAddr;

public class DatabaseAddrDAOImpl implements DatabaseAddrDAO {
    protected SqlMapClientTemplate sqlMapClientTemplate;

    /**
     * Set the sqlMapClientTemplate
     * 
     * @param sqlMapClientTemplate
     *            SqlMapClientTemplate
     */
    public void setSqlMapClientTemplate(SqlMapClientTemplate sqlMapClientTemplate) {
        this.sqlMapClientTemplate = sqlMapClientTemplate;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<DatabaseAddr> getAll() {
        // Failing with IllegalStateException gives a clear error when the template was never
        // injected, instead of a NullPointerException on the query.
        if (sqlMapClientTemplate == null) {
            throw new IllegalStateException("sqlMapClientTemplate is not setted");
        }
        return sqlMapClientTemplate.queryForList("DatabaseAddr.getAll");
    }

}
