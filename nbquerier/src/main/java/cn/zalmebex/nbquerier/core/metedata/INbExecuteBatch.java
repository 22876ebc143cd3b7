/*
 * Contract for running one prepared statement as a batch inside a transaction: the statement is
 * set, rows are added with addBatch, and finish completes the work; being Closeable, it also
 * releases its resources on close.
 */
package cn.zalmebex.nbquerier.core.metedata;

import cn.zalmebex.nbquerier.config.NbQuerierConfiguration;
import cn.zalmebex.nbquerier.core.transaction.INbTransaction;

import java.io.Closeable;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface INbExecuteBatch extends Closeable {
    /**
     * 提交
     * @throws SQLException SQL异常
     */
    void commit() throws SQLException;

    INbTransaction getTx();

    INbTransaction getTx(NbQuerierConfiguration configuration);

    void setTx(INbTransaction tx);

    /**
     * 添加批处理
     */
   void addBatch() throws SQLException;

    /**
     * 结束处理
     */
   void finish();

    PreparedStatement getPreparedStatement();

    void setPreparedStatement(PreparedStatement preparedStatement) throws SQLException;
}
