/*
 * SQL keywords usable as segments. Adding a constant to a string, as MergeSegments does for
 * connectors, yields its SQL text: GROUP_BY gives "GROUP BY", not the constant name.
 */
package cn.zalmebex.nbquerier.enums;

import cn.zalmebex.nbquerier.core.conditions.ISqlSegment;

/**
 * SQL 关键字，toString() 即其SQL文本
 */
public enum SqlKeyword implements ISqlSegment {
    AND("AND"),
    OR("OR"),
    NOT("NOT"),
    EQ("="),
    ANY("ANY"),
    ARRAY_OVERLAP("&&"),
    GROUP_BY("GROUP BY"),
    HAVING("HAVING"),
    ORDER_BY("ORDER BY"),
    ASC("ASC"),
    DESC("DESC"),
    NULLS("NULLS"),
    ON("ON"),
    UNION_ALL("UNION ALL"),
    LATERAL("LATERAL");

    private final String keyword;

    SqlKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public String getSqlSegment() {
        return keyword;
    }

    @Override
    public String toString() {
        return keyword;
    }
}
