/*
 * Converts any value to a BigDecimal through Hutool's Convert and ignores the field argument.
 */
package cn.zalmebex.nbquerier.core.components.convertor;

import cn.zalmebex.nbquerier.core.metedata.field.ClassNbField;
import cn.zalmebex.nbquerier.exceptions.TypeConvertException;
import cn.hutool.core.convert.Convert;

/**
 * @Description 默认小数类型转换
 */
public enum DecimalConvertor implements ITypeConvertor {

    INSTANCE;

    /**
     * 转换类型:BigDecimal
     * @param classNbField 字段
     * @param value        值
     * @return BigDecimal
     */
    @Override
    public Object convert(ClassNbField classNbField, Object value) throws TypeConvertException {
        // Nothing here throws TypeConvertException itself, so any failure comes from
        // Convert.toBigDecimal.
        return Convert.toBigDecimal(value);
    }
}
