package cn.zalmebex.nbquerier.core.components.convertor;

import cn.zalmebex.nbquerier.core.metedata.field.ClassNbField;
import cn.hutool.core.convert.Convert;

/**
 * @Description 进行默认的字符串转换
 */
public enum TextTypeConvertor implements ITypeConvertor {

    /**
     * Stateless singleton; return type narrowed to String.
     */
    INSTANCE;

    /**
     * 文本类型转换
     *
     * @param classNbField 字段
     * @param value        值
     * @return 转换后文本
     */
    @Override
    public String convert(ClassNbField classNbField, Object value) {
        // Null in gives null out, not the text "null".
        return Convert.toStr(value);
    }
}
