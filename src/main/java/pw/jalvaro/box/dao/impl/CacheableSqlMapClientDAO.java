/*
 * Supplies the cache client, cache switch and SQL map template that the CacheableDAO base reads
 * through its overridden getters, all filled by Spring injection.
 */
package pw.jalvaro.box.dao.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.orm.ibatis.SqlMapClientTemplate;

import pw.jalvaro.common.cache.CacheClient;
import pw.jalvaro.common.cache.dao.CacheableDAO;

public abstract class CacheableSqlMapClientDAO extends CacheableDAO {

	@Autowired
	protected SqlMapClientTemplate sqlMapClientTemplate;

	/**
	 * Optional: when no bean named cacheClient exists, the field stays null and getCacheClient
	 * returns null.
	 */
	@Autowired(required = false)
	@Qualifier("cacheClient")
	private CacheClient cacheClient;

	/**
	 * Read from the cache.supported property, which must resolve to a boolean for the bean to be
	 * created.
	 */
	@Value("${cache.supported}")
	private boolean cacheSupported;

	@Override
	public CacheClient getCacheClient() {
		return cacheClient;
	}

	@Override
	public boolean isCacheSupported() {
		return cacheSupported;
	}

	public SqlMapClientTemplate getSqlMapClientTemplate() {
		return sqlMapClientTemplate;
	}

	public void setSqlMapClientTemplate(SqlMapClientTemplate sqlMapClientTemplate) {
		this.sqlMapClientTemplate = sqlMapClientTemplate;
	}

}
