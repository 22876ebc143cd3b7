/*
 * Holds the query engine's shared components and builds executors from them. The properties are
 * fixed at construction. Every other component is injected through a setter and read back by
 * getter, and nothing here checks that a component was set. Every executor is built through a
 * transaction: the no-argument and Connection overloads first get an INbTransaction from the
 * transaction factory. The INbTransaction overload then builds a DefaultNbExecutor from the
 * properties, SQL builder, result-set handler and JSON serializer. The transaction factory must
 * therefore be set before an executor is created from a connection or from the data source.
 */
package cn.zalmebex.nbquerier.config;

import cn.zalmebex.nbquerier.config.properties.NbQuerierProperties;
import cn.zalmebex.nbquerier.core.components.builder.INbQueryBuilder;
import cn.zalmebex.nbquerier.core.components.builder.INbSqlBuilder;
import cn.zalmebex.nbquerier.core.components.datasouce.INbDataSource;
import cn.zalmebex.nbquerier.core.components.dialect.IDialectWare;
import cn.zalmebex.nbquerier.core.components.executor.DefaultNbExecutor;
import cn.zalmebex.nbquerier.core.components.executor.INbExecutor;
import cn.zalmebex.nbquerier.core.components.interceptor.components.fill.FieldFillStrategyRegistry;
import cn.zalmebex.nbquerier.core.components.result.IResultSetHandler;
import cn.zalmebex.nbquerier.core.components.result.json.HutoolJsonSerializer;
import cn.zalmebex.nbquerier.core.components.result.json.NbJsonSerializer;
import cn.zalmebex.nbquerier.core.components.route.ISchemaRoute;
import cn.zalmebex.nbquerier.core.registry.NbInterceptorRegistry;
import cn.zalmebex.nbquerier.core.registry.ValidatorRegistry;
import cn.zalmebex.nbquerier.core.transaction.INbTransaction;
import cn.zalmebex.nbquerier.core.transaction.ITransactionFactory;
import cn.zalmebex.nbquerier.core.transaction.TransactionIsolationLevel;
import cn.zalmebex.nbquerier.session.ISqlMapperBuilder;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import java.sql.Connection;

/**
 * nbquerier的总配置
 *
 */
@RequiredArgsConstructor
public class NbQuerierConfiguration {

  /**
   * This is the only final field, so it is the single argument of the generated constructor; every
   * other component arrives later through its setter.
   */
  private final NbQuerierProperties config;

  @Setter
  @Getter
  private ValidatorRegistry validatorRegistry;

  @Setter
  @Getter
  private NbInterceptorRegistry nbInterceptorRegistry;

  @Setter
  @Getter
  private FieldFillStrategyRegistry fieldFillStrategyRegistry;

  @Setter
  @Getter
  private INbQueryBuilder nbQueryBuilder;

  @Setter
  @Getter
  private INbSqlBuilder nbSqlBuilder;

  @Setter
  @Getter
  private IResultSetHandler resultSetHandler;

  @Setter
  @Getter
  private INbDataSource nbDataSource;

  @Setter
  @Getter
  private IDialectWare dialectWare;

  @Setter
  @Getter
  private ISchemaRoute schemaRoute;

  @Setter
  @Getter
  private ISqlMapperBuilder sqlMapperBuilder;

  @Setter
  @Getter
  private ITransactionFactory transactionFactory;

  /**
   * Defaults to the Hutool-based serializer, so executors still receive a JSON serializer if this
   * setter is never called.
   */
  @Setter
  @Getter
  private NbJsonSerializer jsonSerializer = new HutoolJsonSerializer();

  /**
   * Wraps the caller's own connection in a factory transaction instead of taking a connection from
   * the configured data source.
   */
  public INbExecutor newNbExecutor(Connection conn) {
    return newNbExecutor(newTx(conn));
  }

  /**
   * 创建新的执行器
   */
  public INbExecutor newNbExecutor() {
    INbTransaction tx = newTx();
    return newNbExecutor(tx);
  }

  public INbTransaction newTx(Connection conn) {
    return transactionFactory.newTransaction(conn);
  }

  /**
   * Uses the configured data source with isolation level NONE and auto-commit on, so plain
   * statements are committed; requires
   * transactionFactory and nbDataSource to be set first, or this throws NullPointerException.
   */
  public INbTransaction newTx() {
    return transactionFactory.newTransaction(nbDataSource, TransactionIsolationLevel.NONE, true);
  }

  /**
   * Each call creates a new DefaultNbExecutor. The query builder, registries, dialect, schema
   * route and mapper builder are not passed to it.
   */
  public INbExecutor newNbExecutor(INbTransaction tx) {
    return new DefaultNbExecutor(tx, config, nbSqlBuilder, resultSetHandler, jsonSerializer);
  }

  public NbQuerierProperties getConfig() {
    return config;
  }
}
