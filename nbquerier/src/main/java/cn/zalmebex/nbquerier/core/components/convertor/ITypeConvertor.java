package cn.zalmebex.nbquerier.core.components.convertor;

import cn.zalmebex.nbquerier.core.metedata.field.ClassNbField;
import cn.zalmebex.nbquerier.enums.DbType;
import cn.zalmebex.nbquerier.exceptions.TypeConvertException;

/**
 * @Description 数据类型转换器
 */
public interface ITypeConvertor {

    /**
     * 将类型处理后,赋值给参数
     *
     * @return 处理后的数据
     */
    default Object convertToParam(DbType dbType, Object value) {
        // Default yields null rather than the value; implementations that feed parameters must
        // override it.
        return null;
    }


    /**
     * 将查询结果赋值给对象前, 进行类型转换
     *
     * @return 转换后的数据
     */
    default Object convertFromResult() {
        // Default returns null; result mapping gets nothing unless overridden.
        return null;
    }

    /**
     * 转换类型
     *
     * @param classNbField 字段
     * @param value        值
     * @return 转换后数据
     */
    Object convert(ClassNbField classNbField, Object value) throws TypeConvertException;


    /**
     * 转换类型
     *
     * @param value 值
     * @return 转换后数据
     */
    default Object convert(Object value) throws TypeConvertException {
        // Passes a null field, so implementations reached this way must not read the field.
        return convert(null, value);
    }
}
