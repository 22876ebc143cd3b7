package cn.zalmebex.nbquerier.core.transaction;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * 事务
 */
public interface INbTransaction extends Closeable {

    /**
     * 获取默认连接
     *
     * @return 数据库连接
     */
    default Connection getConnection() throws SQLException {
        // Passes null as the data source name, so which connection counts as the default is left
        // to the implementation.
        return this.getConnection(null);
    }

    /**
     * 获取连接
     *
     * @param dataSourceName 数据库连接数据源
     * @return 数据库连接
     */
    Connection getConnection(String dataSourceName) throws SQLException;

    /**
     * 提交事务
     *
     * @throws SQLException
     */
    void commit() throws SQLException;

    /**
     * 回滚事务
     *
     * @throws SQLException
     */
    void rollback() throws SQLException;

    /**
     * 设置是否自动提交事务
     *
     * @param desiredAutoCommit
     * @throws SQLException
     */
    void setAutoCommit(boolean desiredAutoCommit) throws SQLException;
}
