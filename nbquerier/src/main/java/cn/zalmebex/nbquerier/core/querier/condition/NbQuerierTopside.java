/*
 * Read-only base view of a querier: its query info, result class, query fields and table alias
 * map, with default helpers built on them. By default, field names taken from lambdas are
 * completed with the table alias. mapFieldAlias renames map keys in place between Java property
 * names and database columns, but only for class-backed queries.
 */
package cn.zalmebex.nbquerier.core.querier.condition;

import cn.zalmebex.nbquerier.core.metedata.NbQueryInfo;
import cn.zalmebex.nbquerier.core.metedata.QueryFields;
import cn.zalmebex.nbquerier.core.metedata.field.ClassNbField;
import cn.zalmebex.nbquerier.core.metedata.inter.INbField;
import cn.zalmebex.nbquerier.enums.INbEnum;
import cn.zalmebex.nbquerier.toolkit.support.SFunction;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.BiMap;
import cn.hutool.core.util.StrUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 查询器的基础信息
 */
public interface NbQuerierTopside<T> {

    NbQueryInfo getQueryInfo();

    Class<T> getResultClass();

    QueryFields getQueryFields();

    /**
     * 表名与别名映射
     */
    BiMap<String, String> getTableAliasMap();

    Map<String, Object> beanToMap(T bean);

    /**
     * 获取列名
     *
     * @param function     lambda
     * @param isCompletion 是否补全表别名
     */
    <G, K> String getFieldName(SFunction<G, K> function, boolean isCompletion);

    default String getTableAlias(String table) {
        // Looks up the alias by table name and returns null if none was set.
        return getTableAliasMap().get(table);
    }

    default String getPkName() {
        return getQueryInfo().getPkName();
    }

    default <G, K> String getFieldName(SFunction<G, K> function) {
        return getFieldName(function, true);
    }

    default String[] getFieldNames(List<SFunction<T, ?>> functions) {
        // Each lambda goes through the one-argument overload, so every returned name is completed
        // with its table alias.
        return functions.stream().map(f -> getFieldName(f)).toArray(String[]::new);
    }

    /**
     * class表: 在java属性的下划线名与列名/查询别名之间转换map的key; 读取时 INbEnum 字段的存储值转回枚举常量
     *
     * @param map  数据
     * @param toDb true: 属性名 -> 列名; false: 列名或别名 -> 属性名
     */
    default void mapFieldAlias(Map<String, Object> map, boolean toDb) {
        // Non-class queries and null or empty maps are left unchanged.
        if (!getQueryInfo().isClass() || map == null || map.isEmpty()) {
            return;
        }
        // Renamed entries are collected here and added back only after the loop. Otherwise a key
        // just written for one field could be taken as the source key of a later field. Because of
        // this, renamed keys end up after the untouched ones.
        Map<String, Object> moved = new LinkedHashMap<>();
        for (INbField item : getQueryInfo().getFields()) {
            // Every field of a class query is cast to ClassNbField. Any other implementation here
            // would throw ClassCastException.
            ClassNbField field = (ClassNbField) item;
            String prop = StrUtil.toUnderlineCase(field.getPropName());
            // Example: property userName gives user_name. With toDb true, "user_name" moves to the
            // column name. With toDb false, the alias (or the column name if the alias is blank)
            // moves back to "user_name".
            String from = toDb ? prop : StrUtil.blankToDefault(field.getAlias(), field.getName());
            String to = toDb ? field.getName() : prop;
            // The stored value and each constant's getValue are compared as strings, so an Integer
            // 1 matches a value of "1". If no constant matches, the entry becomes null.
            if (!toDb && field.getEnumMap() != null && map.get(from) != null) {
                String stored = String.valueOf(map.get(from));
                map.put(from, CollUtil.findOne(field.getEnumMap().values(), e -> stored.equals(String.valueOf(((INbEnum<?>) e).getValue()))));
            }
            // Keys that are already correct stay put. Absent keys are skipped, so no null entries
            // are added.
            if (!from.equals(to) && map.containsKey(from)) {
                moved.put(to, map.remove(from));
            }
        }
        map.putAll(moved);
    }
}
