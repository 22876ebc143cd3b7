/*
 * Replaces each ${name} token with the argument's value as text. The text goes into the SQL itself
 * instead of being bound as a parameter.
 */
package cn.zalmebex.nbquerier.binding;

import cn.zalmebex.nbquerier.parsing.TokenHandler;
import cn.hutool.core.convert.Convert;
import lombok.RequiredArgsConstructor;

import java.util.Map;

/**
 * ${name} 直接替换为参数值文本
 */
@RequiredArgsConstructor
public class ParameterReplaceTokenHandler implements TokenHandler {

    private final Map<String, ArgVariable> argVariableMap;

    @Override
    public String handleToken(String content) {
        return Convert.toStr(argVariableMap.get(content).getValue());
    }
}
