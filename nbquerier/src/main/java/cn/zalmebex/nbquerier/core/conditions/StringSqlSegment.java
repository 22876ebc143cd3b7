/*
 * Wraps a fixed SQL string as an ISqlSegment and returns it unchanged.
 */
package cn.zalmebex.nbquerier.core.conditions;

/**
 * 字符串SQL段
 */
public class StringSqlSegment implements ISqlSegment {
    private String sql;

    @Override
    public String getSqlSegment() {
        return sql;
    }

    public StringSqlSegment(final String sql) {
        this.sql = sql;
    }

}
