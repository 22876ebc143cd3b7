/*
 * An ordered list of QueryField that allows duplicates. The fluent add and puts methods return
 * this so calls can be chained. Lookups work by name alone or by name plus table.
 */
package cn.zalmebex.nbquerier.core.metedata;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 查询字段集合
 */
@NoArgsConstructor
public class QueryFields {

    private final List<QueryField> fields = new ArrayList<>();

    public QueryFields(Collection<QueryField> fields) {
        puts(fields);
    }

    /**
     * Returns the backing list itself, so changes made by the caller change this collection.
     */
    public Collection<QueryField> fields() {
        return fields;
    }

    public QueryFields add(QueryField field) {
        fields.add(field);
        return this;
    }

    /**
     * A null collection is ignored and nothing is added.
     */
    public QueryFields puts(Collection<QueryField> list) {
        if (list != null) {
            fields.addAll(list);
        }
        return this;
    }

    public QueryFields puts(QueryFields queryFields) {
        // Copies the other instance's entries into this one. A null argument leaves this
        // unchanged.
        return queryFields == null ? this : puts(queryFields.fields());
    }

    /**
     * 按名称与所在表查找，未找到返回null
     */
    public QueryField find(String name, String table) {
        // StrUtil.equals counts two nulls as equal, so a null table matches fields whose tableName
        // is null. When several fields match, the earliest added wins.
        return CollUtil.findOne(fields, f -> StrUtil.equals(f.getName(), name) && StrUtil.equals(f.getTableName(), table));
    }

    public Collection<QueryField> findByName(String name) {
        // Returns a new list, which may hold same-named fields from different tables.
        return CollUtil.filterNew(fields, f -> StrUtil.equals(f.getName(), name));
    }
}
