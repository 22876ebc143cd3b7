/*
 * Lets a lambda derive a nested querier from the current one. Its SQL is rendered, and
 * connectParam then merges the nested querier's parameters into the current querier.
 */
package cn.zalmebex.nbquerier.core.conditions;

import cn.zalmebex.nbquerier.core.querier.NbQuerier;

@FunctionalInterface
public interface ILaterQuerier extends INestedSegment {
    /**
     * 接收当前Querier，返回嵌套的Querier
     *
     * @param querier query
     * @return 嵌套的Querier
     */
    NbQuerier<?> accept(NbQuerier<?> querier);

    @Override
    default String getSqlSegment(NbQuerier<?> querier) {
            NbQuerier<?> nested = accept(querier);
            String sql = nested.getSqlSegment();
            // 将嵌套Querier的参数连接到当前Querier
            return querier.connectParam(nested, sql);
    }
}
