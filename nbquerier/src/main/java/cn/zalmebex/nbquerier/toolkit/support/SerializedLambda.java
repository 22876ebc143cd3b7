/*
 * Holds the receiver class and method name that LambdaUtils.resolve extracts.
 */
package cn.zalmebex.nbquerier.toolkit.support;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * lambda 解析结果：实现类与实现方法名
 */
@Getter
@AllArgsConstructor
public class SerializedLambda {

    private final Class<?> implClass;

    private final String implMethodName;
}
