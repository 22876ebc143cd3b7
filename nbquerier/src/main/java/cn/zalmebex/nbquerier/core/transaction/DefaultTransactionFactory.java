/*
 * Creates DefaultNbTransaction objects. One overload opens a connection lazily from a data source
 * with the given isolation and auto-commit. The other wraps an existing connection that the
 * transaction will not close.
 */
package cn.zalmebex.nbquerier.core.transaction;

import cn.zalmebex.nbquerier.core.components.datasouce.INbDataSource;

import java.sql.Connection;

/**
 * 默认事务工厂
 */
public class DefaultTransactionFactory implements ITransactionFactory {

    @Override
    public INbTransaction newTransaction(INbDataSource dataSource, TransactionIsolationLevel level, boolean autoCommit) {
        return new DefaultNbTransaction(dataSource, level, autoCommit);
    }

    @Override
    public INbTransaction newTransaction(Connection connection) {
        return new DefaultNbTransaction(connection);
    }
}
