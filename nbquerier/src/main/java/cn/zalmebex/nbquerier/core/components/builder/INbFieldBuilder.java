/*
 * Contract for producing the comma-separated select-column list for a querier.
 */
package cn.zalmebex.nbquerier.core.components.builder;

import cn.zalmebex.nbquerier.core.querier.NbQuerier;

public interface INbFieldBuilder {

    <T> String buildFieldSql(NbQuerier<T> querier);
}
