/*
 * Comparison rules, each carrying the SQL operator it renders as, or null for rules turned into
 * other SQL by the query type. parse accepts symbols, "bt" or a constant name in any case.
 */
package cn.zalmebex.nbquerier.enums;

import cn.zalmebex.nbquerier.core.conditions.ISqlSegment;
import cn.zalmebex.nbquerier.exceptions.NbSQLMessageException;

/**
 * 查询规则
 */
public enum QueryRuleEnum implements ISqlSegment {

    EQ("="),
    NE("<>"),
    GT(">"),
    GE(">="),
    LT("<"),
    LE("<="),
    LIKE("LIKE"),
    BETWEEN("BETWEEN"),
    /**
     * 值以数组参数或子查询给出
     */
    IN("= ANY"),
    /**
     * Renders as "<> ALL", the counterpart of IN's "= ANY" form.
     */
    NOT_IN("<> ALL"),
    NULL("IS NULL"),
    NOT_NULL("IS NOT NULL"),
    EXISTS("EXISTS"),
    /**
     * 数组有交集
     */
    INTERS("&&"),
    /**
     * 以下规则由 INbQueryType.setWhereCondition 转换为其他片段，本身不出现在sql中
     */
    ANY(null),
    NOT_ANY(null),
    EMPTY(null),
    NOT_EMPTY(null),
    BLANK(null),
    NOT_BLANK(null);

    private final String sql;

    QueryRuleEnum(String sql) {
        this.sql = sql;
    }

    @Override
    public String getSqlSegment() {
        return sql;
    }

    /**
     * 解析规则：常量名（不区分大小写）、bt 以及比较符号
     */
    public static QueryRuleEnum parse(String rule) {
        if (rule != null) {
            // Symbols are checked first. Upper-casing matters only for "bt", so "Bt" gives
            // BETWEEN. Text such as "not_in" falls through to the name loop below.
            switch (rule.toUpperCase()) {
                case "=": return EQ;
                case "<>", "!=": return NE;
                case ">": return GT;
                case ">=": return GE;
                case "<": return LT;
                case "<=": return LE;
                case "BT": return BETWEEN;
                default:
            }
            for (QueryRuleEnum value : values()) {
                if (value.name().equalsIgnoreCase(rule)) {
                    return value;
                }
            }
        }
        // Null or unknown text throws, with the input in the message.
        throw new NbSQLMessageException("不支持的查询规则:{}", rule);
    }
}
