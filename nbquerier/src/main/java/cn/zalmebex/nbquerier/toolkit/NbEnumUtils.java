/*
 * Turns query values for INbEnum-backed fields into the values actually stored. An enum constant
 * or its name is mapped to getValue(); anything else, including null, is returned as given.
 */
package cn.zalmebex.nbquerier.toolkit;

import cn.zalmebex.nbquerier.core.metedata.field.ClassNbField;
import cn.zalmebex.nbquerier.core.metedata.inter.INbField;
import cn.zalmebex.nbquerier.enums.INbEnum;
import cn.hutool.core.collection.CollUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * INbEnum 字段查询值处理
 */
public class NbEnumUtils {

    private NbEnumUtils() {
    }

    /**
     * 枚举常量或常量名转为存储值, 其他值原样返回
     *
     * @param fields 表字段
     * @param value  值
     * @param name   字段名
     * @return 存储值
     */
    public static Object getEnumNewValue(List<? extends INbField> fields, Object value, String name) {
        // An enum constant is converted directly, before any lookup of the field.
        if (value instanceof INbEnum) {
            return ((INbEnum<?>) value).getValue();
        }
        // Takes the first field whose name matches, or null if none matches. A null field fails
        // the check below, so the value is returned unchanged.
        INbField field = CollUtil.findOne(fields, i -> i.getName().equals(name));
        if (value instanceof String && field instanceof ClassNbField) {
            Map<String, Object> enumMap = ((ClassNbField) field).getEnumMap();
            // A name such as "ENABLED" is found in the field's enum map and swapped for its stored
            // value. A string that is not in the map falls through unchanged.
            if (enumMap != null && enumMap.get(value) instanceof INbEnum) {
                return ((INbEnum<?>) enumMap.get(value)).getValue();
            }
        }
        return value;
    }

    /**
     * 数组值逐个转换
     */
    public static List<Object> getEnumListNewValue(List<? extends INbField> fields, Collection<?> values, String name) {
        // Keeps the input order and converts each element on its own.
        return values.stream().map(value -> getEnumNewValue(fields, value, name)).collect(Collectors.toList());
    }
}
