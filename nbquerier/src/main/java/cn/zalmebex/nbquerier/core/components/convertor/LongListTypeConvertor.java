/*
 * Converts a value to a Long array with Hutool's Convert.toLongArray, routing the two-argument
 * method through the one-argument one.
 */
package cn.zalmebex.nbquerier.core.components.convertor;

import cn.zalmebex.nbquerier.core.metedata.field.ClassNbField;
import cn.zalmebex.nbquerier.exceptions.TypeConvertException;
import cn.hutool.core.convert.Convert;

/**
 * @Description 默认数组转换成Long的数组
 */
public enum LongListTypeConvertor implements ITypeConvertor {
            INSTANCE;

    @Override
    public Object convert(ClassNbField classNbField, Object value) throws TypeConvertException {
        return convert(value);
    }

    /**
     * This override is required: the interface default calls convert(null, value), which here
     * calls convert(value) again, so without it the two calls would recurse endlessly.
     */
    @Override
    public Object convert(Object value) throws TypeConvertException {
        return Convert.toLongArray(value);
    }
}
