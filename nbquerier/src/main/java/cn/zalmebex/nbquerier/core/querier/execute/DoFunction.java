package cn.zalmebex.nbquerier.core.querier.execute;

import cn.zalmebex.nbquerier.core.conditions.ILaterQuerier;
import cn.zalmebex.nbquerier.core.conditions.ISqlSegment;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;
import cn.zalmebex.nbquerier.enums.ResultType;
import cn.zalmebex.nbquerier.toolkit.support.SFunction;

public interface DoFunction<T> extends DoSelect<T> {
    /**
     * 获取总行数（应用limit条件）
     *
     * @return 行数
     */
    default int count() {
        // Applies limit. total() does not, so it returns every matching row.
        return count(true);
    }

    /**
     * 获取总行数
     *
     * @param limited 是否应用limit 条件
     * @return 行数
     */
    int count(boolean limited);


    /**
     * 条件统计
     *
     * @param querier 条件查询器
     * @param field    字段
     * @return {@link NbQuerier}
     */
    NbQuerier<T> conditionCount(ILaterQuerier querier, String field, boolean distinct);


    /**
     * 条件聚合函数
     *
     * @param sqlSegment 条件
     * @param alias    别名
     * @return {@link NbQuerier}
     */
    NbQuerier<T> addConditionAgg(ISqlSegment sqlSegment, String alias);

    /**
     * 求和
     *
     * @param field 字段
     * @return 和
     */
    double sum(String field);

    /**
     * The column name is completed with the table alias.
     */
    default double sum(SFunction<T, ?> function) {
        return sum(getFieldName(function));
    }

    default int total() {
        return count(false);
    }

    /**
     * 是否存在
     *
     * @return 是否存在
     */
    boolean exist();

    /**
     * 函数执行
     *
     * @param resultType 返回类型
     * @param <F>        对象类型
     * @return 结果
     */
    <F> F func(String funcName, ResultType resultType, boolean limited);

}
