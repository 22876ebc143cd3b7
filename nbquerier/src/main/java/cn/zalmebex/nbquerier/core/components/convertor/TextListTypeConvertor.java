/*
 * Converts a value to a String array with Hutool's Convert.toStrArray and ignores the field
 * argument.
 */
package cn.zalmebex.nbquerier.core.components.convertor;

import cn.zalmebex.nbquerier.core.metedata.field.ClassNbField;
import cn.hutool.core.convert.Convert;

/**
 * @Description 默认字符串数组
 */
public enum TextListTypeConvertor implements ITypeConvertor {

    INSTANCE;

    @Override
    public Object convert(ClassNbField classNbField, Object value){
        return Convert.toStrArray(value);
    }
}
