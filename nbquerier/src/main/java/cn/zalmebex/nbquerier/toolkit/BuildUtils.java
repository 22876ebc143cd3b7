/*
 * Resolves a query item to one metadata field. First an item's table alias is mapped to a table
 * name through a BiMap whose keys are tables and whose values are aliases. Then the field name is
 * looked up in the query's fields, and several matches are narrowed by that table and then by the
 * master table. findOne chains getTableByField and find, and both findOne and getTableByField
 * throw NbSQLMessageException when a table or field cannot be pinned down.
 */
package cn.zalmebex.nbquerier.toolkit;

import cn.zalmebex.nbquerier.core.metedata.QueryField;
import cn.zalmebex.nbquerier.core.metedata.QueryFields;
import cn.zalmebex.nbquerier.core.metedata.QueryItem;
import cn.zalmebex.nbquerier.exceptions.NbSQLMessageException;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.map.BiMap;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 构建工具
 */
public class BuildUtils {

    private BuildUtils() {
    }

    /**
     * Accepts either an alias, which is a value mapped back to its table key, or a table name used
     * as it stands, which is a key. Returns null when the item has no alias, and throws if the
     * alias matches neither.
     */
    public static String getTableByField(QueryItem item, BiMap<String, String> tableAliasMap) {
        String fieldTableAlias = item.getTableAlias();
        String table = null;
        if (fieldTableAlias == null) {
            return null;
        }
        if (tableAliasMap.containsValue(item.getTableAlias())) {
            table = tableAliasMap.getKey(item.getTableAlias());
        } else if (tableAliasMap.containsKey(fieldTableAlias)) {
            table = fieldTableAlias;
        }
        Assert.notBlank(table, () -> new NbSQLMessageException("字段:{},表别名为{}的表不存在", item.getName(), fieldTableAlias));
        return table;
    }

    /**
     * Filters by table only when several fields share the name; a single or empty result, or a
     * blank table, is returned unfiltered.
     */
    public static Collection<QueryField> find(QueryFields fields,
                                              String fieldName, String table) {
        Collection<QueryField> queryFields = fields.findByName(fieldName);
        if (CollUtil.size(queryFields) > 1 && StrUtil.isNotBlank(table)) {
            queryFields = CollUtil.filterNew(queryFields, field -> table.equals(field.getTableName()));
        }
        return queryFields;
    }

    public static QueryField findOne(QueryFields fields, QueryItem item, String masterTable, BiMap<String, String> tableAliasMap) {
        String fieldTable = getTableByField(item, tableAliasMap);
        Collection<QueryField> fieldList = find(fields, item.getName(), fieldTable);
        Assert.notEmpty(fieldList, () -> new NbSQLMessageException("查询表单:{},字段:{}不存在", ObjectUtil.defaultIfBlank(fieldTable, masterTable), item.getName()));
        // With several matches and no alias given, the master table's field wins. Otherwise,
        // including several matches inside one named table, the call fails and lists their tables.
        if (fieldList.size() > 1) {
            // 如果是主表，设置为主表字段
            if (fieldTable == null && StrUtil.isNotBlank(masterTable)) {
                QueryField masterField = CollUtil.findOne(fieldList, field -> StrUtil.equals(masterTable, field.getTableName()));
                if (masterField != null) return masterField;
            }
            List<String> tables = fieldList.stream().map(QueryField::getTableName).collect(Collectors.toList());
            throw new NbSQLMessageException("字段:{},在表:{},中都存在,请指定表名", item.getName(), tables);
        } else {
            return fieldList.iterator().next();
        }
    }

}
