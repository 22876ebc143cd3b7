/*
 * Maps join kinds to the SQL keywords that the builder inserts between joined tables.
 */
package cn.zalmebex.nbquerier.enums;

import cn.zalmebex.nbquerier.core.conditions.ISqlSegment;

/**
 * JOIN类型
 *
 */
public enum JoinType implements ISqlSegment {

    /**
     * 左连接
     */
    LEFT_JOIN("LEFT JOIN"),

    /**
     * 右连接
     */
    RIGHT_JOIN("RIGHT JOIN"),

    /**
     * 内连接
     */
    INNER_JOIN("INNER JOIN");

    /**
     * 连接字符串
     */
    private final String joinString;

    JoinType(String joinString) {
        this.joinString = joinString;
    }

    /**
     * Returns the constructor text, e.g. LEFT_JOIN yields "LEFT JOIN".
     */
    @Override
    public String getSqlSegment() {
        return joinString;
    }
}
