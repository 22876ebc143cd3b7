/*
 * Contract for turning a querier into SQL text: select with optional field override and paging,
 * delete, insert, update and aggregate-function statements.
 */
package cn.zalmebex.nbquerier.core.components.builder;

import cn.zalmebex.nbquerier.core.metedata.querier.UpdateData;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;

import java.util.List;
import java.util.Map;

public interface INbSqlBuilder {


    /**
     * Builds the full query with the main select fields and with paging applied.
     */
    default <T> String buildQuerySql(NbQuerier<T> querier) {
        return buildQuerySql(querier, null, true);
    }

    <T> String buildQuerySql(NbQuerier<T> querier, String field, boolean addPage);

    String buildDeleteSql(NbQuerier<?> querier);

    String buildSaveSql(NbQuerier<?> querier, Map<String, Object> dataNow);

    /**
     * Insert comes in two overloads that differ only in taking one data map or a list of data
     * maps.
     */
    String buildSaveSql(NbQuerier<?> querier, List<Map<String, Object>> dataMapList);

    String buildUpdateSql(NbQuerier<?> nbQuerier, UpdateData updateData);

    /**
     * The limit flag chooses whether the function statement is built with a limit applied.
     */
    String buildFuncSql(NbQuerier<?> querier, String func, boolean limit);
}
