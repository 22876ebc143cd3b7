/*
 * Stateless singleton that maps INbEnum constants to their stored value and passes any other value
 * through unchanged. The field argument is not consulted.
 */
package cn.zalmebex.nbquerier.core.components.convertor;

import cn.zalmebex.nbquerier.core.metedata.field.ClassNbField;
import cn.zalmebex.nbquerier.enums.INbEnum;

/**
 * @Description INbEnum 枚举转换为存储值
 */
public enum MapEnumConvertor implements ITypeConvertor {

    INSTANCE;

    /**
     * INbEnum 转为 getValue(), 其他值原样返回
     */
    @Override
    public Object convert(ClassNbField classNbField, Object value) {
        if (value instanceof INbEnum) {
            return ((INbEnum<?>) value).getValue();
        }
        return value;
    }
}
