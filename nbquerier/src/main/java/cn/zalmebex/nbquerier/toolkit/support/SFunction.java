package cn.zalmebex.nbquerier.toolkit.support;

import java.io.Serializable;
import java.util.function.Function;

/**
 * 可序列化的 Function，用于从方法引用中取得字段名
 */
@FunctionalInterface
public interface SFunction<T, R> extends Function<T, R>, Serializable {
}
