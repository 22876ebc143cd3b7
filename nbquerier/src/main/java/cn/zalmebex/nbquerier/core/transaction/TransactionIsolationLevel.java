/*
 * Maps each level to the JDBC Connection constant passed to setTransactionIsolation.
 */
package cn.zalmebex.nbquerier.core.transaction;

import java.sql.Connection;

/**
 * 事务隔离级别，NONE 表示不设置，沿用连接的默认级别
 */
public enum TransactionIsolationLevel {
    /**
     * DefaultNbTransaction checks for NONE and skips setTransactionIsolation, so this constant is
     * not sent to the driver there.
     */
    NONE(Connection.TRANSACTION_NONE),
    READ_COMMITTED(Connection.TRANSACTION_READ_COMMITTED),
    READ_UNCOMMITTED(Connection.TRANSACTION_READ_UNCOMMITTED),
    REPEATABLE_READ(Connection.TRANSACTION_REPEATABLE_READ),
    SERIALIZABLE(Connection.TRANSACTION_SERIALIZABLE);

    private final int level;

    TransactionIsolationLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
