/*
 * Stand-in for the outside library cobar-client (MultipleDataSourcesTransactionManager). A small
 * replacement written from the callers: one Spring transaction spanning several DataSources, each
 * run by its own DataSourceTransactionManager.
 */
package com.alibaba.cobar.client.transaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.SmartTransactionObject;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Begins a transaction on every configured DataSource, and commits or rolls them all back
 * together. The commit is best effort: the DataSources commit one by one in reverse begin order,
 * and when one fails the ones not yet committed are rolled back.
 * <p>
 * This manager owns transaction synchronization; the per-DataSource managers never synchronize.
 * The running transaction is bound to the thread under this manager as key, so calls inside it
 * join it, and suspending it (REQUIRES_NEW, NOT_SUPPORTED) also unbinds the DataSources'
 * connections until it resumes.
 */
public class MultipleDataSourcesTransactionManager extends AbstractPlatformTransactionManager {

    private static final long serialVersionUID = -3285493458263197632L;

    private final List<DataSourceTransactionManager> transactionManagers = new ArrayList<DataSourceTransactionManager>();

    /**
     * Sets the DataSources, in the order their transactions begin.
     */
    public void setDataSources(Collection<DataSource> dataSources) {
        transactionManagers.clear();
        for (DataSource dataSource : dataSources) {
            DataSourceTransactionManager manager = new DataSourceTransactionManager(dataSource);
            manager.setTransactionSynchronization(SYNCHRONIZATION_NEVER);
            transactionManagers.add(manager);
        }
    }

    @Override
    protected Object doGetTransaction() {
        MultipleDataSourcesTransactionObject txObject = new MultipleDataSourcesTransactionObject();
        txObject.holder = (TransactionHolder) TransactionSynchronizationManager.getResource(this);
        return txObject;
    }

    @Override
    protected boolean isExistingTransaction(Object transaction) {
        return ((MultipleDataSourcesTransactionObject) transaction).holder != null;
    }

    @Override
    protected void doBegin(Object transaction, TransactionDefinition definition) {
        TransactionHolder holder = new TransactionHolder();
        try {
            for (DataSourceTransactionManager manager : transactionManagers) {
                holder.statuses.put(manager, manager.getTransaction(definition));
            }
        } catch (RuntimeException e) {
            rollbackRest(holder.statuses);
            throw e;
        } catch (Error e) {
            rollbackRest(holder.statuses);
            throw e;
        }
        ((MultipleDataSourcesTransactionObject) transaction).holder = holder;
        TransactionSynchronizationManager.bindResource(this, holder);
    }

    @Override
    protected void doCommit(DefaultTransactionStatus status) {
        Map<DataSourceTransactionManager, TransactionStatus> statuses = ((MultipleDataSourcesTransactionObject) status
            .getTransaction()).holder.statuses;
        for (Map.Entry<DataSourceTransactionManager, TransactionStatus> entry : reversed(statuses)) {
            try {
                entry.getKey().commit(entry.getValue());
            } catch (RuntimeException e) {
                rollbackRest(statuses);
                throw e;
            } catch (Error e) {
                rollbackRest(statuses);
                throw e;
            }
        }
    }

    @Override
    protected void doRollback(DefaultTransactionStatus status) {
        RuntimeException failure = rollbackRest(((MultipleDataSourcesTransactionObject) status.getTransaction()).holder.statuses);
        if (failure != null) {
            throw failure;
        }
    }

    @Override
    protected void doSetRollbackOnly(DefaultTransactionStatus status) {
        ((MultipleDataSourcesTransactionObject) status.getTransaction()).holder.rollbackOnly = true;
    }

    @Override
    protected Object doSuspend(Object transaction) {
        ((MultipleDataSourcesTransactionObject) transaction).holder = null;
        Map<Object, Object> suspended = new LinkedHashMap<Object, Object>();
        suspended.put(this, TransactionSynchronizationManager.unbindResource(this));
        for (DataSourceTransactionManager manager : transactionManagers) {
            Object resource = TransactionSynchronizationManager.unbindResourceIfPossible(manager.getDataSource());
            if (resource != null) {
                suspended.put(manager.getDataSource(), resource);
            }
        }
        return suspended;
    }

    @Override
    protected void doResume(Object transaction, Object suspendedResources) {
        @SuppressWarnings("unchecked")
        Map<Object, Object> suspended = (Map<Object, Object>) suspendedResources;
        for (Map.Entry<Object, Object> entry : suspended.entrySet()) {
            TransactionSynchronizationManager.bindResource(entry.getKey(), entry.getValue());
        }
    }

    @Override
    protected void doCleanupAfterCompletion(Object transaction) {
        TransactionSynchronizationManager.unbindResource(this);
    }

    /**
     * Rolls back every transaction not yet completed, in reverse begin order. All are tried, each
     * failure is logged, and the first one is returned (null when all went well).
     */
    private RuntimeException rollbackRest(Map<DataSourceTransactionManager, TransactionStatus> statuses) {
        RuntimeException failure = null;
        for (Map.Entry<DataSourceTransactionManager, TransactionStatus> entry : reversed(statuses)) {
            if (entry.getValue().isCompleted()) {
                continue;
            }
            try {
                entry.getKey().rollback(entry.getValue());
            } catch (RuntimeException e) {
                logger.error("Rollback failed on DataSource " + entry.getKey().getDataSource(), e);
                if (failure == null) {
                    failure = e;
                }
            }
        }
        return failure;
    }

    private static <K, V> List<Map.Entry<K, V>> reversed(Map<K, V> map) {
        List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(map.entrySet());
        Collections.reverse(entries);
        return entries;
    }

    /**
     * The per-DataSource transactions of one running transaction, bound to the thread.
     */
    private static class TransactionHolder {
        private final Map<DataSourceTransactionManager, TransactionStatus> statuses = new LinkedHashMap<DataSourceTransactionManager, TransactionStatus>();

        private boolean rollbackOnly;
    }

    /**
     * The transaction object: the thread's running transaction, or null when there is none.
     */
    private static class MultipleDataSourcesTransactionObject implements SmartTransactionObject {
        private TransactionHolder holder;

        @Override
        public boolean isRollbackOnly() {
            return holder.rollbackOnly;
        }

        @Override
        public void flush() {
        }
    }
}
