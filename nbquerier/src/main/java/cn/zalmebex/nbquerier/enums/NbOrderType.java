/*
 * Sort direction, each tied to the SQL keyword it emits. parse matches text against the constant
 * names ignoring case, so "asc" and "Desc" are both accepted.
 */
package cn.zalmebex.nbquerier.enums;

import cn.zalmebex.nbquerier.exceptions.NbSQLMessageException;

/**
 * 排序方式
 */
public enum NbOrderType {
    ASC(SqlKeyword.ASC),
    DESC(SqlKeyword.DESC);

    private final SqlKeyword keyword;

    NbOrderType(SqlKeyword keyword) {
        this.keyword = keyword;
    }

    public SqlKeyword getKeyword() {
        return keyword;
    }

    /**
     * 不区分大小写解析 asc/desc
     */
    public static NbOrderType parse(String order) {
        for (NbOrderType value : values()) {
            if (value.name().equalsIgnoreCase(order)) {
                return value;
            }
        }
        // Null or unmatched text ends here, since equalsIgnoreCase(null) is false. The input is
        // put into the exception message.
        throw new NbSQLMessageException("不支持的排序方式:{}", order);
    }
}
