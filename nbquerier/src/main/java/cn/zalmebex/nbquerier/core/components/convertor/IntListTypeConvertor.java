/*
 * Converts a value to an Integer array, not a List, with Hutool's Convert.toIntArray, ignoring the
 * field argument.
 */
package cn.zalmebex.nbquerier.core.components.convertor;

import cn.zalmebex.nbquerier.core.metedata.field.ClassNbField;
import cn.hutool.core.convert.Convert;

/**
 * @Description 转换成int数组
 */
public enum IntListTypeConvertor implements ITypeConvertor {
    INSTANCE;


    @Override
    public Object convert(ClassNbField classNbField, Object value){
        return Convert.toIntArray(value);
    }
}
