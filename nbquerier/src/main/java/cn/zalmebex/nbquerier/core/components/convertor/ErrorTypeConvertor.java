package cn.zalmebex.nbquerier.core.components.convertor;

import cn.zalmebex.nbquerier.core.metedata.field.ClassNbField;
import cn.zalmebex.nbquerier.exceptions.TypeConvertException;

/**
 * @Description 错误类型转换
 */
public enum ErrorTypeConvertor implements ITypeConvertor {

    /**
     * Placed where no real convertor fits, so reaching it fails loudly instead of passing a value
     * on.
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
    public Object convert(ClassNbField classNbField, Object value) throws TypeConvertException {
        // Always throws, whatever the input, including null.
        throw new TypeConvertException("没有类型转换器");
    }
}
