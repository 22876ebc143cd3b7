package cn.zalmebex.nbquerier.core.transaction;

import cn.zalmebex.nbquerier.core.components.datasouce.INbDataSource;

import java.sql.Connection;

/**
 * 事务处理工厂
 */
public interface ITransactionFactory {

    /**
     * 创建一个事务
     *
     * @param dataSource     数据源
     * @param level          事务隔离级别
     * @param autoCommit     是否自动提交
     * @return 事务实例
     */
    INbTransaction newTransaction(INbDataSource dataSource, TransactionIsolationLevel level, boolean autoCommit);

    /**
     * 创建一个事务
     *
     * @param connection 数据库连接
     * @return 事务实例
     */
    INbTransaction newTransaction(Connection connection);

}
