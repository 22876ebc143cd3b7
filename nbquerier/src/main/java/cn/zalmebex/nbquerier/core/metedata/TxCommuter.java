/*
 * Single-method callback whose commit may throw SQLException.
 */
package cn.zalmebex.nbquerier.core.metedata;

import java.sql.SQLException;

@FunctionalInterface
public interface TxCommuter {

    void commit() throws SQLException;
}
