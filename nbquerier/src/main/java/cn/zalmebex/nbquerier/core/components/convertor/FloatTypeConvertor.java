/*
 * Converts a value to a Float with Hutool's Convert.toFloat, ignoring the field argument, so the
 * value alone decides the result.
 */
package cn.zalmebex.nbquerier.core.components.convertor;

import cn.zalmebex.nbquerier.core.metedata.field.ClassNbField;
import cn.hutool.core.convert.Convert;

/**
 * @Description 浮点类型转换器
 */
public enum FloatTypeConvertor implements ITypeConvertor {

    INSTANCE;

    @Override
    public Object convert(ClassNbField classNbField, Object value) {
        return Convert.toFloat(value);
    }
}
