/*
 * Pairs one mapper-method parameter with the value it was called with, and works out which query
 * type that value binds as.
 */
package cn.zalmebex.nbquerier.binding;

import cn.zalmebex.nbquerier.annotation.sql.Param;
import cn.zalmebex.nbquerier.core.components.type.INbQueryType;
import cn.zalmebex.nbquerier.core.components.type.NbQueryType;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import java.lang.reflect.Parameter;

/**
 * mapper方法的一个参数及其值
 */
@Getter
@RequiredArgsConstructor
public class ArgVariable {

    private final Parameter parameter;

    private final Object value;

    /**
     * 参数类型: 优先使用@Param指定的类型, 否则按参数声明类型推断
     */
    public INbQueryType getQueryType() {
        // An explicit @Param queryType wins unless it is left as UNKNOWN. Otherwise the type is
        // inferred from the declared class and the generic parameter type.
        Param param = parameter.getAnnotation(Param.class);
        if (param != null && param.queryType() != NbQueryType.UNKNOWN) {
            return param.queryType();
        }
        return NbQueryType.convertFromClass(parameter.getType(), parameter.getParameterizedType());
    }
}
