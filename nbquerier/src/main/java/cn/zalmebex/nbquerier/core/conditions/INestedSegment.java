package cn.zalmebex.nbquerier.core.conditions;

import cn.zalmebex.nbquerier.core.querier.NbQuerier;

/**
 * Segment that needs the enclosing querier to render, such as a nested subquery that shares
 * parameters.
 */
public interface INestedSegment {
    /**
     * 表达式
     *
     * @param querier query对象
     * @return 表达式
     */
    String getSqlSegment(NbQuerier<?> querier);
}
