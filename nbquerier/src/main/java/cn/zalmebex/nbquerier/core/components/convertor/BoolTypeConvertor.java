package cn.zalmebex.nbquerier.core.components.convertor;

import cn.zalmebex.nbquerier.core.metedata.field.ClassNbField;
import cn.hutool.core.convert.Convert;

/**
 * @Description 布尔类型转换
 */
public enum BoolTypeConvertor implements ITypeConvertor {

    /**
     * Stateless singleton; the field argument is ignored, so one instance serves every boolean
     * field.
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
        //查询参数就应该是Boolean类型
        return Convert.toBool(value);
    }
}
