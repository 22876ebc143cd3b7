/*
 * Runs SQL through JDBC for the querier. Each entry point first rewrites indexed placeholders into
 * "?" with getPrepareSql, then binds the reordered values with setParams according to each value's
 * type, and finally executes and either maps the rows or counts them. Connections, auto-commit,
 * commit, rollback and closing all go through the shared INbTransaction, so closing it ends the
 * unit of work begun by earlier calls. doQuery returns a scalar or a row list chosen by
 * ResultType. doUpdate runs one statement or adds it to a caller-held batch. insertBatch splits
 * large inserts into 1000-row statements inside one transaction.
 */
package cn.zalmebex.nbquerier.core.components.executor;

import cn.zalmebex.nbquerier.config.NbQuerierCons;
import cn.zalmebex.nbquerier.config.properties.NbQuerierProperties;
import cn.zalmebex.nbquerier.core.components.builder.INbSqlBuilder;
import cn.zalmebex.nbquerier.core.components.executor.options.DoQueryOptions;
import cn.zalmebex.nbquerier.core.components.executor.options.DoUpdateOptions;
import cn.zalmebex.nbquerier.core.components.result.IResultSetHandler;
import cn.zalmebex.nbquerier.core.components.result.json.NbJsonSerializer;
import cn.zalmebex.nbquerier.core.components.type.INbQueryType;
import cn.zalmebex.nbquerier.core.components.type.NbQueryType;
import cn.zalmebex.nbquerier.core.metedata.INbExecuteBatch;
import cn.zalmebex.nbquerier.core.metedata.QueryValParam;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;
import cn.zalmebex.nbquerier.core.transaction.INbTransaction;
import cn.zalmebex.nbquerier.core.type.JsonNbType;
import cn.zalmebex.nbquerier.enums.DbType;
import cn.zalmebex.nbquerier.enums.ResultType;
import cn.zalmebex.nbquerier.exceptions.NbSQLException;
import cn.zalmebex.nbquerier.exceptions.NbSQLExecuteException;
import cn.zalmebex.nbquerier.exceptions.NbSQLMessageException;
import cn.zalmebex.nbquerier.exceptions.TypeConvertException;
import cn.zalmebex.nbquerier.toolkit.SqlLoggerUtils;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.date.TimeInterval;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;

import com.impossibl.postgres.api.jdbc.PGType;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.postgresql.util.PGobject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultNbExecutor implements INbExecutor {

    private static final Logger log = LoggerFactory.getLogger(DefaultNbExecutor.class);

    /**
     * Supplies the DbType, which picks how JSON is bound and whether MySQL errors are translated,
     * and the flag that turns on SQL logging.
     */
    private final NbQuerierProperties config;

    /**
     * Hands out connections by data source name. doQuery and insertBatch close it in their finally
     * blocks; doUpdate closes it only when its options ask for autoClose.
     */
    private final INbTransaction transaction;

    private final IResultSetHandler resultSetHandler;

    private final INbSqlBuilder sqlBuilder;

    /**
     * Turns converted JSON values into text before they are bound, on every supported database.
     */
    private final NbJsonSerializer jsonSerializer;

    public DefaultNbExecutor(INbTransaction tx, NbQuerierProperties config, INbSqlBuilder nbSqlBuilder, IResultSetHandler resultSetHandler, NbJsonSerializer jsonSerializer) {
        this.transaction = tx;
        this.config = config;
        this.sqlBuilder = nbSqlBuilder;
        this.resultSetHandler = resultSetHandler;
        this.jsonSerializer = jsonSerializer;
    }


    /**
     * Result of getPrepareSql: the SQL with "?" markers, and the parameters in the order those
     * markers appear, so list position i binds JDBC index i+1.
     */
    @Data
    @AllArgsConstructor
    static class PrepareSql {
        private String sql;
        private List<QueryValParam> params;
    }


    @Override
    public <T> T doQuery(DoQueryOptions options) {
        String dsName = options.getDsName();
        ResultType resultType = options.getResultType();
        List<QueryValParam> params = options.getParams();
        String sql = options.getSql();
        TimeInterval timer = DateUtil.timer();
        T result = null;
        Connection connection = null;
        ResultSet resultSet = null;
        PreparedStatement preparedStatement = null;

        try {
            connection = this.transaction.getConnection(dsName);

            PrepareSql prepareSql = this.getPrepareSql(sql, params);
            preparedStatement = connection.prepareStatement(prepareSql.getSql());
            // 设置参数
            setParams(prepareSql.getParams(), connection, preparedStatement);

            resultSet = preparedStatement.executeQuery();
            // INT, LONG and DOUBLE read the first column of the first row and give 0 when there
            // are no rows. STRING leaves the result null when there are no rows. LIST hands the
            // whole result set to the handler. An unhandled type throws inside the try, so it
            // reaches the caller wrapped like any SQL error.
            switch (resultType) {
                case INT -> result = (T) Convert.toInt(resultSet.next() ? resultSet.getInt(1) : 0);
                case LONG -> result = (T) Convert.toLong(resultSet.next() ? resultSet.getLong(1) : 0);
                case LIST -> result = (T) this.resultSetHandler.toMap(resultSet);
                case STRING -> {
                    if (resultSet.next()) {
                        result = (T) Convert.toStr(resultSet.getString(1));
                    }
                }
                case DOUBLE -> result = (T) Convert.toDouble(resultSet.next() ? resultSet.getDouble(1) : 0);
                default -> throw new NbSQLException("为实现该类型查询:{}", resultType);
            }
        } catch (Throwable e) {
            // Every failure is wrapped together with the SQL and its parameters as rendered by
            // SqlLoggerUtils, including parameter assertions and the unsupported-type exception.
            throw new NbSQLExecuteException(SqlLoggerUtils.logSql(sql, params), e);
        } finally {
            IoUtil.close(resultSet);
            IoUtil.close(preparedStatement);
            // Runs on success and on failure alike, after the result set and statement are closed.
            IoUtil.close(transaction);
        }
        // Reached only after a successful run, because exceptions leave the method earlier; the
        // logged time includes closing.
        if (this.config.isLogSql()) {
            log.info(SqlLoggerUtils.logSql(timer, sql, params));
        }
        return result;
    }

    /**
     * 执行查询并逐行打印结果
     *
     * @param sql sql执行
     * @return 始终为null
     */
    @Override
    @Deprecated
    public <T> T doQuery(String sql) {
        Connection connection;
        ResultSet resultSet;

        // With an empty list, getPrepareSql skips placeholder scanning, so the SQL is sent as
        // written and setParams binds nothing.
        List<QueryValParam> params = ListUtil.empty();
        PreparedStatement preparedStatement = null;
        try {
            connection = transaction.getConnection(null);
            PrepareSql prepareSql = getPrepareSql(sql, params);
            // Rows are only walked once, in order, for logging, so a forward-only, read-only
            // cursor is enough.
            preparedStatement = connection.prepareStatement(prepareSql.getSql(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // 设置参数
            setParams(prepareSql.getParams(), connection, preparedStatement);

            resultSet = preparedStatement.executeQuery();
            for (LinkedHashMap<String, Object> result : resultSetHandler.toMap(resultSet)) {
                log.info("查出结果:{}", result);
            }
        } catch (Throwable e) {
            throw new NbSQLExecuteException(SqlLoggerUtils.logSql(sql, params), e);
        } finally {
            IoUtil.close(preparedStatement);
            IoUtil.close(transaction);
        }
        return null;
    }

    /**
     * 使用预备参数
     * 将占位符替换为?并按顺序整理参数
     */
    public PrepareSql getPrepareSql(String sql, List<QueryValParam> params) {
        List<QueryValParam> paramsNew = new LinkedList<>();
        // 参数替换
        if (CollUtil.isNotEmpty(params)) {
            // 查询参数占位符
            List<String> all = ReUtil.findAll(NbQuerierCons.SQL_PARAM_PATTERN, sql, 0);
            for (String paramStr : all) {
                // Group 1 of the pattern is the position in params. A blank capture fails the
                // Assert with an IllegalArgumentException.
                String indexStr = ReUtil.get(NbQuerierCons.SQL_PARAM_PATTERN, paramStr, 1);
                Assert.notBlank(indexStr, "参数替换失败，占位符不合法:{}", indexStr);
                // 替换
                sql = StrUtil.replace(sql, paramStr, "?");
                int index = Convert.toInt(indexStr);
                // The captured index must be a valid position in params, or get throws.
                paramsNew.add(params.get(index));
            }
        }
        return new PrepareSql(sql, paramsNew);
    }

    /**
     * Binds values in list order using JDBC's 1-based index. Each value's INbQueryType picks
     * ARRAY, JSON or GENERAL handling, and a missing type or database data type fails an Assert
     * before anything is bound.
     */
    private void setParams(List<QueryValParam> params, Connection connection, PreparedStatement preparedStatement) throws TypeConvertException, SQLException {
        // 设置参数
        if (CollUtil.isNotEmpty(params)) {
            for (int i = 0; i < params.size(); i++) {
                QueryValParam param = params.get(i);
                INbQueryType type = param.getType();
                Assert.notNull(type, "设置参数的type不能为空");
                // 数据处理
                Assert.notNull(type.getDbDataType(), "type:{},dbType不能为空", type);
                switch (type.getDbDataType()) {
                    case ARRAY -> {
                        NbQueryType arraySubType = type.getArraySubType();
                        // convert must return an Object[] for this cast; the element SQL type name
                        // comes from the array sub-type.
                        Object[] convert = (Object[]) type.convert(param.getValue());
                        Array arrayObj = connection.createArrayOf(arraySubType.getDbTypeSql(), convert);
                        preparedStatement.setObject(i + 1, arrayObj);
                    }
                    case JSON -> {
                        // The JSON data type requires a JsonNbType instance; any other
                        // implementation fails here with a ClassCastException.
                        JsonNbType jsonNbType = (JsonNbType) type;
                        // 检测数据是数组还是其他
                        Object value = param.getValue();
                        // The shape check runs only for a non-null value whose type declares
                        // getJsonArray. Example: a type declared as an array with a Map value
                        // throws the "必须为数组" message, and a type declared as non-array with a List
                        // value throws "不能为数组".
                        if (value != null && jsonNbType.getJsonArray() != null) {
                            // 值类型是数组
                            boolean isArrayValue = value instanceof Collection || value.getClass().isArray();
                            // 是否是json数组
                            boolean jsonArray = jsonNbType.isJsonArray();
                            // 值声明为json数组但实际不是数组
                            if (jsonArray && !isArrayValue) {
                                throw new NbSQLMessageException("json值设置错误,值必须为数组");
                            }
                            if (!jsonArray && isArrayValue) {
                                throw new NbSQLMessageException("json值设置错误,值不能为数组");
                            }
                        }
                        // Each driver needs JSON bound in its own way. The pgjdbc-ng driver takes
                        // the serialized text with PGType.JSON. The PostgreSQL JDBC driver takes a
                        // PGobject typed "jsonb". MySQL takes the serialized text. Any other
                        // DbType is rejected.
                        if (this.config.getDbType() == DbType.PG_NG) {
                            Object obj = type.convert(param.getValue());
                            preparedStatement.setObject(i + 1, this.jsonSerializer.serialize(obj), PGType.JSON);
                        } else if (this.config.getDbType() == DbType.POSTGRE_SQL) {
                            Object obj = type.convert(param.getValue());
                            PGobject pGobject = new PGobject();
                            pGobject.setValue(this.jsonSerializer.serialize(obj));
                            pGobject.setType("jsonb");
                            preparedStatement.setObject(i + 1, pGobject);
                        } else if (this.config.getDbType() == DbType.MYSQL) {
                            Object obj = type.convert(param.getValue());
                            preparedStatement.setObject(i + 1, this.jsonSerializer.serialize(obj));
                        } else {
                            throw new NbSQLMessageException("不支持数据库类型:{},保存json字段",type);
                        }
                    }
                    case GENERAL -> {
                        // 类型转换
                        Object obj = type.convert(param.getValue());
                        // The converted value goes to setObject without an explicit SQL type, so
                        // the driver infers the type.
                        preparedStatement.setObject(i + 1, obj);
                    }
                    default -> throw new NbSQLMessageException("未处理的数据类型");
                }
            }
        }
    }

    /**
     * 执行批量新增
     */
    @Override
    public int insertBatch(NbQuerier<?> querier, List<Map<String, Object>> maps, List<QueryValParam> params) {
        // A null or empty list returns 0 without touching the transaction.
        if (CollUtil.isEmpty(maps)) {
            return 0;
        }
        int sum = 0;
        // 分组单次只处理1000条数据
        List<List<Map<String, Object>>> groups = CollUtil.split(maps, 1000);
        // A single group goes through the four-argument doUpdate with true as the last argument,
        // and its row count is returned directly, skipping the explicit transaction below.
        if (groups.size() == 1) {
            String sql = sqlBuilder.buildSaveSql(querier, groups.get(0));
            return this.doUpdate(querier.getDsName(), sql, querier.getParams(), true);
        } else {
            try {
                // Several groups share one transaction. Auto-commit is switched off, each group's
                // count is added to sum, commit runs once after all groups, and any exception
                // triggers a rollback.
                transaction.setAutoCommit(false);
                for (List<Map<String, Object>> group : groups) {
                    String sql = sqlBuilder.buildSaveSql(querier, group);
                    // Passes false as the last argument, and every group reuses the querier's same
                    // params list.
                    sum += doUpdate(querier.getDsName(), sql, querier.getParams(), false);
                }
                transaction.commit();
            } catch (Exception e) {
                try {
                    transaction.rollback();
                } catch (SQLException ex) {
                    // A failed rollback is thrown in place of the original exception.
                    throw new NbSQLExecuteException("批量保存回滚错误错误", ex);
                }
                throw new NbSQLExecuteException("批量保存错误", e);
            } finally {
                // Closes the transaction whether it was committed or rolled back.
                IoUtil.close(transaction);
            }
        }
        return sum;
    }

    /**
     * 执行语句
     *
     * @param options 执行选项
     * @return 影响的行数
     */
    @Override
    public int doUpdate(DoUpdateOptions options) {
        String dsName = options.getDsName();
        boolean autoClose = options.isAutoClose();

        TimeInterval timer = DateUtil.timer();
        // Runs before the try, so placeholder Assert or index errors reach the caller unwrapped.
        PrepareSql prepareSql = this.getPrepareSql(options.getSql(), options.getParams());

        INbExecuteBatch batch = options.getBatch();
        int result = 0;
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        // With a batch, the statement is only added, never executed here, so result stays 0.
        boolean isBatch = batch != null;
        try {
            connection = transaction.getConnection(dsName);
            if (isBatch) {
                // 批量操作关闭自动提交
                transaction.setAutoCommit(false);
                // The batch keeps a single statement across calls, prepared from the first call's
                // SQL. Later calls reuse it and their own rewritten SQL is never prepared, so
                // every call added to one batch has to produce the same SQL.
                preparedStatement = batch.getPreparedStatement();
                if (preparedStatement == null) {
                    // 当前语句首次进行新增
                    preparedStatement = connection.prepareStatement(prepareSql.getSql());
                    batch.setPreparedStatement(preparedStatement);
                }
                // 设置参数
                this.setParams(prepareSql.getParams(), connection, preparedStatement);
                // 添加到批量操作
                batch.addBatch();
            } else {
                preparedStatement = connection.prepareStatement(prepareSql.getSql());
                // 设置参数
                this.setParams(prepareSql.getParams(), connection, preparedStatement);
                // The row count from executeUpdate is the method's return value.
                result = preparedStatement.executeUpdate();
            }
        } catch (Throwable e) {
            // Message exceptions, such as those thrown by setParams, pass through unchanged
            // instead of being wrapped.
            if (e instanceof NbSQLMessageException) {
                throw (NbSQLMessageException) e;
            } else {
                // 必填字段处理
                if (StrUtil.isNotBlank(e.getMessage()) && this.config.getDbType() == DbType.MYSQL) {
                    String fieldName = ReUtil.get("Field '(\\S+)' doesn't have a default value", e.getMessage(), 1);
                    if (StrUtil.isNotBlank(fieldName)) {
                        throw new NbSQLMessageException("字段:{}为必填项", fieldName);
                    }
                }
                throw new NbSQLExecuteException(SqlLoggerUtils.logSql(options.getSql(), options.getParams()), e);
            }
        } finally {
            // 需要自动关闭时才关闭事务
            if (autoClose) {
                IoUtil.close(transaction);
            }
            // 批量操作未结束时不能关闭语句
            if (!isBatch) {
                IoUtil.close(preparedStatement);
            }
        }

        // Logged only after success; for a batch, this logs the addition to the batch, not an
        // execution.
        if (this.config.isLogSql()) {
            log.info(SqlLoggerUtils.logSql(timer, options.getSql(), options.getParams()));
        }
        return result;
    }
}
