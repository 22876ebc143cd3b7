/*
 * Holds one JDBC connection for a unit of work. The connection is either opened lazily from the
 * data source, with the isolation level and auto-commit setting applied, or supplied by the caller
 * and used as given. Once set, the same connection is returned for every call until close. commit
 * and rollback act only when auto-commit is off.
 */
package cn.zalmebex.nbquerier.core.transaction;

import cn.zalmebex.nbquerier.core.components.datasouce.INbDataSource;
import cn.hutool.core.util.StrUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * 默认事务：首次获取连接时从数据源打开连接，close 时释放；
 * 由调用方传入的连接不会被关闭
 */
public class DefaultNbTransaction implements INbTransaction {

    private final INbDataSource dataSource;

    private final TransactionIsolationLevel level;

    /**
     * Not final because setAutoCommit updates it, and a connection opened later picks up the new
     * value.
     */
    private boolean autoCommit;

    private Connection connection;

    /**
     * 连接是否由本事务打开（需要由本事务关闭）
     */
    private final boolean closeConnection;

    public DefaultNbTransaction(INbDataSource dataSource, TransactionIsolationLevel level, boolean autoCommit) {
        this.dataSource = dataSource;
        this.level = level;
        this.autoCommit = autoCommit;
        this.closeConnection = true;
    }

    /**
     * Here dataSource is null and autoCommit stays false. Since connection is already set,
     * getConnection never uses them.
     */
    public DefaultNbTransaction(Connection connection) {
        this.dataSource = null;
        this.level = TransactionIsolationLevel.NONE;
        this.connection = connection;
        this.closeConnection = false;
    }

    @Override
    public Connection getConnection(String dataSourceName) throws SQLException {
        if (connection == null) {
            // A blank name uses the default data source. The name matters only on the first call;
            // later calls return the same connection even when given a different name.
            DataSource ds = StrUtil.isBlank(dataSourceName) ? dataSource : dataSource.switchDataSource(dataSourceName);
            connection = ds.getConnection();
            // NONE or a null level skips this call and keeps the driver's default isolation.
            if (level != null && level != TransactionIsolationLevel.NONE) {
                connection.setTransactionIsolation(level.getLevel());
            }
            // The setting is changed only when it differs from the current one, which saves a
            // driver call.
            if (connection.getAutoCommit() != autoCommit) {
                connection.setAutoCommit(autoCommit);
            }
        }
        return connection;
    }

    @Override
    public void commit() throws SQLException {
        // Skipped in auto-commit mode, where each statement commits on its own. It does nothing if
        // no connection was opened yet.
        if (connection != null && !connection.getAutoCommit()) {
            connection.commit();
        }
    }

    @Override
    public void rollback() throws SQLException {
        if (connection != null && !connection.getAutoCommit()) {
            connection.rollback();
        }
    }

    @Override
    public void setAutoCommit(boolean desiredAutoCommit) throws SQLException {
        this.autoCommit = desiredAutoCommit;
        if (connection != null && connection.getAutoCommit() != desiredAutoCommit) {
            connection.setAutoCommit(desiredAutoCommit);
        }
    }

    @Override
    public void close() throws IOException {
        // The field is reset to null even if close fails, so a later getConnection opens a fresh
        // connection. The SQLException is wrapped in IOException to fit the signature.
        if (connection != null && closeConnection) {
            try {
                connection.close();
            } catch (SQLException e) {
                throw new IOException(e);
            } finally {
                connection = null;
            }
        }
    }
}
