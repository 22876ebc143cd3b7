/*
 * Turns a query value into a LocalDateTime: null and the empty string give null, java.time dates
 * pass through, and anything else is turned into a string and parsed by Hutool's DateUtil.
 */
package cn.zalmebex.nbquerier.core.components.convertor;

import cn.zalmebex.nbquerier.core.metedata.field.ClassNbField;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * @Description 日期类型转换
 */
public enum DateTypeConvertor implements ITypeConvertor {

    INSTANCE;

    @Override
    public Object convert(ClassNbField classNbField, Object value) {
        if (value == null || "".equals(value)) {
            return null;
        } else if (value instanceof LocalDateTime || value instanceof LocalDate) {
            // A LocalDate is returned as it is, not widened to LocalDateTime, so callers can
            // receive either type.
            return value;
        }
        //其他类型统一转字符串处理
        return DateUtil.parse(StrUtil.toString(value)).toLocalDateTime();
    }
}
