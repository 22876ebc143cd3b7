package cn.zalmebex.nbquerier.core.components.convertor;

import cn.zalmebex.nbquerier.core.metedata.field.ClassNbField;
import cn.zalmebex.nbquerier.exceptions.NbSQLException;

/**
 * @Description 默认无
 */
public enum NoTypeConvertor implements ITypeConvertor {

    /**
     * Default for fields with no chosen type; any use raises an error.
     */
    INSTANCE;

    /**
     * 默认转换器
     * @param classNbField 字段
     * @param value        值
     * @return 转换后数据
     */
    @Override
    public Object convert(ClassNbField classNbField, Object value) {
        // Always throws, so choosing this convertor rejects every value, null included.
        throw new NbSQLException("为实现改类型转换");
    }
}
