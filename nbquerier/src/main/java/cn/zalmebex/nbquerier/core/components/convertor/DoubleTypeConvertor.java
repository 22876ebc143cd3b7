package cn.zalmebex.nbquerier.core.components.convertor;

import cn.zalmebex.nbquerier.core.metedata.field.ClassNbField;
import cn.hutool.core.convert.Convert;

/**
 * @Description 默认小数类型转换
 */
public enum DoubleTypeConvertor implements ITypeConvertor {

    /**
     * Stateless singleton; the field metadata is not consulted.
     */
    INSTANCE;

    /**
     * 转换类型
     *
     * @param classNbField 字段
     * @param value        值
     * @return 转换后数据
     */
    @Override
    public Object convert(ClassNbField classNbField, Object value) {
        // Yields a Double; values with no numeric form fall to Hutool's default result.
        return Convert.toDouble(value);
    }
}
