/*
 * Turns each #{name} token into a bind placeholder by registering the named argument's type and
 * value with the shared ParamBuilder.
 */
package cn.zalmebex.nbquerier.binding;

import cn.zalmebex.nbquerier.core.components.builder.impl.ParamBuilder;
import cn.zalmebex.nbquerier.parsing.TokenHandler;
import lombok.RequiredArgsConstructor;

import java.util.Map;

/**
 * #{name} 转为绑定参数
 */
@RequiredArgsConstructor
public class ParameterMappingTokenHandler implements TokenHandler {

    private final ParamBuilder paramBuilder;

    private final Map<String, ArgVariable> argVariableMap;

    @Override
    public String handleToken(String content) {
        // content must be a key of argVariableMap, because arg is dereferenced directly.
        ArgVariable arg = argVariableMap.get(content);
        return paramBuilder.formatVariable(arg.getQueryType(), arg.getValue());
    }
}
