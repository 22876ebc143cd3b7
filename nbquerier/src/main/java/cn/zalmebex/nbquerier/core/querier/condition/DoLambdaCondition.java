package cn.zalmebex.nbquerier.core.querier.condition;

/**
 * lambda 条件
 */
public interface DoLambdaCondition<T> extends DefaultDoCondition<T> {
}
