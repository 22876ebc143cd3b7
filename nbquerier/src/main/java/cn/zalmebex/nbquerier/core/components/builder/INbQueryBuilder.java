/*
 * Contract for creating queriers and their NbQueryInfo metadata. The source can be an entity
 * class, a table description or an existing querier, and masterAlas names the main table. The
 * metadata-building methods are listed beside the querier-building ones.
 */
package cn.zalmebex.nbquerier.core.components.builder;

import cn.zalmebex.nbquerier.core.metedata.NbQueryInfo;
import cn.zalmebex.nbquerier.core.metedata.inter.INbTable;
import cn.zalmebex.nbquerier.core.metedata.table.ClassNbTable;
import cn.zalmebex.nbquerier.core.querier.DefaultNbQuerier;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;

public interface INbQueryBuilder {

    <T> NbQuerier<T> build(Class<T> clazz, String masterAlas);

    <T> NbQuerier<T> build(NbQuerier<?> nbQuerier, Class<T> clazz);

    /**
     * The table-only form passes null for the class to the three-argument build, so callers get an
     * untyped result.
     */
    default <T> NbQuerier<T> build(INbTable nbTable, String masterAlas) {
        return build(nbTable, null, masterAlas);
    }

    <T> NbQuerier<T> build(INbTable nbTable, Class<T> clazz, String masterAlas);

    <T> DefaultNbQuerier<T> newNbQuerier();

    <T> NbQuerier<T> build(NbQueryInfo queryInfo);

    NbQueryInfo buildQueryInfo(Class<?> clazz, String masterAlas);

    ClassNbTable parseTableInfo(Class<?> clazz);

    NbQueryInfo buildQueryInfo(INbTable nbTable, String masterAlas);

    NbQueryInfo buildQueryInfo(NbQuerier<?> nbQuerier, String masterAlas);
}
