package cn.zalmebex.nbquerier.core.components.convertor;

import cn.zalmebex.nbquerier.core.metedata.field.ClassNbField;
import cn.zalmebex.nbquerier.exceptions.TypeConvertException;

/**
 * @Description 默认枚举类型转换
 */
public enum EnumTypeConvertor implements ITypeConvertor {

    /**
     * Pass-through instance for enum fields; any mapping must happen before or after this call.
     */
    INSTANCE;

    /**
     * 转换类型, 默认啥都不干，原样返回
     * @param classNbField 字段
     * @param value        值
     * @return 转换后数据
     */
    @Override
    public Object convert(ClassNbField classNbField, Object value) throws TypeConvertException {
        // The same object is returned, so a null input stays null.
        return value;
    }
}
