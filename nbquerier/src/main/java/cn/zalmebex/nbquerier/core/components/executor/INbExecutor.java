/*
 * Contract for running SQL against a named data source. Queries return a result shaped by
 * ResultType, and updates return the affected row count. The default methods pack loose arguments
 * into option objects before delegating.
 */
package cn.zalmebex.nbquerier.core.components.executor;

import cn.zalmebex.nbquerier.core.components.executor.options.DoQueryOptions;
import cn.zalmebex.nbquerier.core.components.executor.options.DoUpdateOptions;
import cn.zalmebex.nbquerier.core.metedata.QueryValParam;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;
import cn.zalmebex.nbquerier.enums.ResultType;

import java.util.List;
import java.util.Map;

/**
 * sql执行器
 */
public interface INbExecutor {

    /**
     * 执行查询
     *
     * @param options 查询选项
     * @return 按结果类型返回的结果
     */
    <T> T doQuery(DoQueryOptions options);

    /**
     * 执行查询并逐行打印结果
     */
    @Deprecated
    <T> T doQuery(String sql);

    /**
     * 批量新增
     */
    int insertBatch(NbQuerier<?> querier, List<Map<String, Object>> maps, List<QueryValParam> params);

    /**
     * 执行语句
     *
     * @param options 执行选项
     * @return 影响的行数
     */
    int doUpdate(DoUpdateOptions options);

    default <T> T doQuery(String dsName, String sql, List<QueryValParam> params, ResultType resultType) {
        // Builds a DoQueryOptions from the four arguments and delegates to
        // doQuery(DoQueryOptions).
        return doQuery(new DoQueryOptions().setDsName(dsName).setSql(sql).setParams(params).setResultType(resultType));
    }

    default int doUpdate(String dsName, String sql, List<QueryValParam> params) {
        // autoClose defaults to true when the caller does not pass it.
        return doUpdate(dsName, sql, params, true);
    }

    default int doUpdate(String dsName, String sql, List<QueryValParam> params, boolean autoClose) {
        // Packs the arguments into a DoUpdateOptions and delegates to doUpdate(DoUpdateOptions).
        return doUpdate(new DoUpdateOptions().setDsName(dsName).setSql(sql).setParams(params).setAutoClose(autoClose));
    }
}
