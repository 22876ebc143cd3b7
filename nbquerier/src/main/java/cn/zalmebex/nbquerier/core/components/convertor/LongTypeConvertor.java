package cn.zalmebex.nbquerier.core.components.convertor;

import cn.zalmebex.nbquerier.core.metedata.field.ClassNbField;
import cn.hutool.core.convert.Convert;

/**
 * @Description 默认long转换器
 */
public enum LongTypeConvertor implements ITypeConvertor {

    /**
     * Stateless singleton; the field is ignored.
     */
    INSTANCE;

    /**
     * @param classNbField 字段
     * @param value        值
     * @return 转换后数据
     */
    @Override
    public Object convert(ClassNbField classNbField, Object value) {
        // Yields a Long; null input gives null.
        return Convert.toLong(value);
    }
}
