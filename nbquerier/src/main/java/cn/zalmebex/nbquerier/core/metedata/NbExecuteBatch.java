/*
 * Runs a prepared statement in batches: each addBatch queues a row and flushes once batchSize rows
 * are pending, finish flushes the rest, commits and closes, and each flush's update counts are
 * kept in results. The transaction is created from the configuration on the first getTx call and
 * reused after that.
 */
package cn.zalmebex.nbquerier.core.metedata;

import cn.zalmebex.nbquerier.config.NbQuerierConfiguration;
import cn.zalmebex.nbquerier.core.transaction.INbTransaction;
import cn.zalmebex.nbquerier.exceptions.NbSQLExecuteException;
import cn.hutool.core.io.IoUtil;
import lombok.Data;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 批量执行对象
 */
@Data
public class NbExecuteBatch implements INbExecuteBatch {

    private final int batchSize;

    private int currSize = 0;

    private INbTransaction tx;

    private PreparedStatement preparedStatement;

    /**
     * One entry per executed batch; with batchSize 100 and 250 rows added, the flushes at 100 and
     * 200 plus the 50 flushed in finish give three arrays.
     */
    private List<int[]> results = new ArrayList<>();

    public NbExecuteBatch(int batchSize) {
        this.batchSize = batchSize;
    }

    public void setPreparedStatement(PreparedStatement preparedStatement) throws SQLException {
        this.preparedStatement = preparedStatement;
    }

    @Override
    public void commit() throws SQLException {
        if (tx!=null) {
            tx.commit();
            IoUtil.close(tx);
        }
        IoUtil.close(preparedStatement);
    }

    public INbTransaction getTx(NbQuerierConfiguration configuration) {
        if (tx != null) {
            return tx;
        }
        tx = configuration.newTx();
        return tx;
    }

   public void addBatch() throws SQLException {
       currSize++;
       preparedStatement.addBatch();
        // A batchSize of zero or less never flushes here, so all rows run in one batch at finish.
        if (batchSize > 0 && currSize >= batchSize) {
        	executeBatch();
        }
    }
    
    private void executeBatch() throws SQLException {
    	results.add(preparedStatement.executeBatch());
    	currSize = 0;
    }

   public void finish() {
       try {
           if (currSize > 0) {
               executeBatch();
           }
           this.commit();
       } catch (SQLException e) {
           // Failures surface as the unchecked NbSQLExecuteException; the finally block still
           // closes the statement and transaction.
           throw new NbSQLExecuteException(e);
       } finally {
           IoUtil.close(this);
       }
   }

    @Override
    public void close() throws IOException {
        // Closes the statement too, which commit() skips when finish() fails.
        IoUtil.close(preparedStatement);
        if (tx != null) {
            tx.close();
        }
    }
}
