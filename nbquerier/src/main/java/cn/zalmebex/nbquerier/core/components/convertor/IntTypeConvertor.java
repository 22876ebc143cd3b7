/*
 * Converts a value to an Integer with Hutool's Convert.toInt, ignoring the field argument, so
 * every field converts the same way.
 */
package cn.zalmebex.nbquerier.core.components.convertor;

import cn.zalmebex.nbquerier.core.metedata.field.ClassNbField;
import cn.hutool.core.convert.Convert;

/**
 * @Description int整型的转换器
 */
public enum IntTypeConvertor implements ITypeConvertor {

    INSTANCE;

    @Override
    public Object convert(ClassNbField classNbField, Object value){
        return Convert.toInt(value);
    }
}
