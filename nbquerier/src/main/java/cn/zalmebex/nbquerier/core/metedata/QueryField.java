/*
 * Describes one column a querier can use: its type, name and table, plus an optional virtual table
 * name and separate column or SQL replacements for select, where and order. Chained setters fill
 * the optional parts after either constructor.
 */
package cn.zalmebex.nbquerier.core.metedata;

import cn.zalmebex.nbquerier.core.components.type.INbQueryType;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * 查询器中可用的字段
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class QueryField {

    private INbQueryType type;

    private String name;

    /**
     * 字段所在的表
     */
    private String tableName;

    /**
     * 子查询连表时的虚拟表名
     */
    private String virtualTableName;

    /**
     * 实际使用的列名
     */
    private String redirect;

    /**
     * 条件中替换为的sql
     */
    private String whereRedirect;

    /**
     * 排序时使用的列名
     */
    private String orderRedirect;

    /**
     * This constructor leaves whereRedirect and orderRedirect null. Set them separately when they
     * are needed.
     */
    public QueryField(INbQueryType type, String name, String tableName, String virtualTableName, String redirect) {
        this.type = type;
        this.name = name;
        this.tableName = tableName;
        this.virtualTableName = virtualTableName;
        this.redirect = redirect;
    }
}
