package pw.jalvaro.common.slavedb.dao;

import java.util.List;

import pw.jalvaro.common.slavedb.domain.DatabaseAddr;

/**
 * Read-only access to the stored database address records.
 */
public interface DatabaseAddrDAO {
    /**
     * get all database addresses
     * @return List<DatabaseAddr>
     */
    List<DatabaseAddr> getAll();

}
