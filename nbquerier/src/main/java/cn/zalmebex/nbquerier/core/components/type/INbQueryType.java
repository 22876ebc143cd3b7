/*
 * Describes a column value type for the query builder: its database data type, SQL type text,
 * title, sort support, value conversion and allowed query rules. setWhereCondition is the main
 * entry point. It checks the rule against getQueryRules, then turns the rule, column key and value
 * into segments on a MergeSegments expression. Values are formatted through the querier's
 * formatVariable. IN, LIKE and comparisons are delegated to whereIn, whereLike and whereOperation,
 * which implementations may override. Array and JSON handling depends on getDbDataType.
 */
package cn.zalmebex.nbquerier.core.components.type;

import cn.zalmebex.nbquerier.core.conditions.segments.MergeSegments;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;
import cn.zalmebex.nbquerier.core.type.JsonNbType;
import cn.zalmebex.nbquerier.enums.DbDataType;
import cn.zalmebex.nbquerier.enums.DbType;
import cn.zalmebex.nbquerier.enums.QueryRuleEnum;
import cn.zalmebex.nbquerier.enums.SqlKeyword;
import cn.zalmebex.nbquerier.exceptions.NbSQLException;
import cn.zalmebex.nbquerier.exceptions.NbSQLMessageException;
import cn.zalmebex.nbquerier.exceptions.TypeConvertException;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public interface INbQueryType extends Serializable {

    /**
     * These are ready-made rule sets that implementations can return from getQueryRules. LIST_RULE
     * is the only set with ANY, NOT_ANY and INTERS; STRING_RULE is the only one with LIKE and
     * BLANK.
     */
    List<QueryRuleEnum> LIST_RULE = ListUtil.toList(QueryRuleEnum.NOT_NULL, QueryRuleEnum.NOT_EMPTY, QueryRuleEnum.EMPTY, QueryRuleEnum.INTERS, QueryRuleEnum.NULL, QueryRuleEnum.IN, QueryRuleEnum.NOT_IN, QueryRuleEnum.ANY, QueryRuleEnum.NOT_ANY);
    List<QueryRuleEnum> NUM_RULE = ListUtil.toList(QueryRuleEnum.NOT_NULL, QueryRuleEnum.NULL, QueryRuleEnum.EQ, QueryRuleEnum.NE, QueryRuleEnum.BETWEEN, QueryRuleEnum.GT, QueryRuleEnum.GE, QueryRuleEnum.LE, QueryRuleEnum.LT, QueryRuleEnum.IN, QueryRuleEnum.NOT_IN);
    List<QueryRuleEnum> BOOL_RULE = ListUtil.toList(QueryRuleEnum.NOT_NULL, QueryRuleEnum.NULL, QueryRuleEnum.EQ, QueryRuleEnum.NE);
    List<QueryRuleEnum> STRING_RULE = ListUtil.toList(QueryRuleEnum.NOT_NULL, QueryRuleEnum.NULL, QueryRuleEnum.EQ, QueryRuleEnum.NE, QueryRuleEnum.LIKE, QueryRuleEnum.IN, QueryRuleEnum.NOT_IN, QueryRuleEnum.NOT_BLANK, QueryRuleEnum.BLANK, QueryRuleEnum.EMPTY, QueryRuleEnum.NOT_EMPTY);

    /**
     * <h2>应该重写</h2>
     * 返回数组类型，如果不是数组,抛异常
     *
     * @return 数组原子类型
     */
    default NbQueryType getArrayType() {
        // The default throws, so only types that override this can report an array type.
        throw new NbSQLException("类型:{},暂不支持数组查询", this);
    }

    /**
     * <h2>应该重写</h2>
     * 获取数组类型
     *
     * @return 类型
     */
    default NbQueryType getArraySubType() {
        // The single-value ANY/NOT_ANY branch of setWhereCondition calls this to format the value
        // with the element type, so a type that does not override it fails there with this
        // exception.
        throw new NbSQLException("类型:{},暂不支持获取数组子类型", this);
    }

    /**
     * 数据类型
     *
     * @return 数据库数据类型枚举
     */
    DbDataType getDbDataType();

    /**
     * 数组查询
     *
     * @return 是否是数组查询
     */
    default boolean isArray() {
        // Array and JSON detection rest only on getDbDataType; the EMPTY/NOT_EMPTY branch uses
        // both checks to pick its SQL.
        return getDbDataType() == DbDataType.ARRAY;
    }

    /**
     * 是否是json类型
     *
     * @return 是否是json类型
     */
    default boolean isJson() {
        return getDbDataType() == DbDataType.JSON;
    }

    /**
     * 把传入值，转为该类型可解析
     *
     * @param val 值
     * @return 解析转换值
     * @throws TypeConvertException 类型转换异常
     */
    Object convert(Object val) throws TypeConvertException;

    /**
     * 数据类型
     *
     * @return 数据类型字符串
     */

    String getDbTypeSql();

    /**
     * 类型描述
     *
     * @return 描述信息
     */
    String getTitle();

    /**
     * setWhereCondition calls this only for LIKE, and only when the value is not null or a blank
     * string.
     */
    void whereLike(NbQuerier<?> querier, MergeSegments expression, String key, Object val);

    /**
     * This is reached for IN and NOT_IN. Types that keep this default throw here even if their
     * rule list allows IN.
     */
    default void whereIn(NbQuerier<?> querier, MergeSegments expression, QueryRuleEnum ruleEnum, String key, Object val) {
        throw new NbSQLMessageException("类型:{},不支持in查询", getTitle());
    }

    /**
     * 获取支持的查询规则
     *
     * @return 查询规则
     */
    List<QueryRuleEnum> getQueryRules();

    /**
     * 组装表达式查询
     *
     * @param querier    查询
     * @param expression 表达式
     * @param ruleEnum   规则
     * @param key        字段
     * @param val        参数
     */
    default void setWhereCondition(NbQuerier<?> querier, MergeSegments expression, QueryRuleEnum ruleEnum, String key, Object val) {
        List<QueryRuleEnum> queryRules = getQueryRules();
        // A null rule list skips the check and allows every rule. Otherwise an unlisted rule fails
        // here; for example, LIKE on a type that returns NUM_RULE is rejected before any segment
        // is added.
        Assert.isTrue(queryRules == null || CollUtil.contains(queryRules, ruleEnum), "类型:{}暂时不支持:{}操作,只支持:{}", getTitle(), ruleEnum, queryRules);

        switch (ruleEnum) {
            case IN:
            case NOT_IN:
                whereIn(querier, expression, ruleEnum, key, val);
                break;
            case EQ:
            case NE:
            case GE:
            case GT:
            case LT:
            case LE:
                // Null and blank strings add nothing, so an empty input does not become key = ''.
                // Non-string values always pass this check.
                if (!StrUtil.isBlankIfStr(val)) {
                    whereOperation(querier, expression, ruleEnum, key, val);
                }
                break;
            case BETWEEN:
                // The value is converted to a list. An empty result adds no condition, a single
                // element fails the assert, and only the first two elements of a longer list are
                // used; for example, [1, 10] gives key BETWEEN 1 AND 10.
                List<?> list = Convert.toList(val);
                if (CollUtil.isEmpty(list)) {
                    break;
                }
                Assert.isTrue(list.size() > 1, "$bt取中间必须要有两个值");
                Object[] objects = list.toArray();
                // Both bounds are formatted inside the suppliers, so formatVariable runs when the
                // expression reads them, not at this point.
                expression.add(() -> key,
                        ruleEnum,
                        () -> querier.formatVariable(this, objects[0], false),
                        SqlKeyword.AND,
                        () -> querier.formatVariable(this, objects[1], false)
                );
                break;
            case NULL:
            case NOT_NULL:
                // NULL and NOT_NULL take no operand, so val is ignored.
                expression.add(() -> key, ruleEnum);
                break;
            case LIKE:
                if (!StrUtil.isBlankIfStr(val)) {
                    whereLike(querier, expression, key, val);
                }
                break;
            case ANY:
            case NOT_ANY:
                DbType dbType = querier.getDbType();
                // ANY needs PostgreSQL array syntax, so every other database type fails this
                // assert before anything is added.
                Assert.isTrue(dbType == DbType.POSTGRE_SQL || dbType == DbType.PG_NG, "只有POSTGRESQL支持ANY操作");

                if (ruleEnum == QueryRuleEnum.NOT_ANY) {
                    expression.add(SqlKeyword.NOT);
                }
                // A collection is tested for array overlap as a whole. A single value is formatted
                // with the array's element type and produced as val = ANY (key); for NOT_ANY the
                // NOT above makes it "val is not in the array".
                if (val instanceof Collection) {
                    String formatVariable = querier.formatVariable(this, val, false, false);

                    expression.add(() -> key,
                            SqlKeyword.ARRAY_OVERLAP,
                            () -> formatVariable
                    );
                } else {
                    String formatVariable = querier.formatVariable(this.getArraySubType(), val, false, false);
                    expression.add(() -> formatVariable,
                            SqlKeyword.EQ,
                            SqlKeyword.ANY,
                            () -> StrUtil.format("({})", key)
                    );
                }
                break;
            case NOT_BLANK:
            case BLANK:
                // coalesce maps NULL to '' and trim strips spaces, so BLANK matches null, empty
                // and whitespace-only values; NOT_BLANK compares with NE and matches everything
                // else.
                String blankKey = StrUtil.format("trim(coalesce({}, ''))", key);
                QueryRuleEnum blankRule = ruleEnum == QueryRuleEnum.BLANK ? QueryRuleEnum.EQ : QueryRuleEnum.NE;
                // The empty string goes through whereOperation and formatVariable like any other
                // comparison value.
                whereOperation(querier, expression, blankRule, blankKey, "");
                break;
            case EMPTY:
            case NOT_EMPTY:
                // JSON arrays and SQL arrays compare their length after coalesce turns NULL into
                // 0. EMPTY becomes length = 0 and NOT_EMPTY becomes length > 0, so a NULL array
                // counts as empty.
                if (isJson()) {
                    // This cast requires every JSON-typed implementation to be a JsonNbType.
                    JsonNbType jsonNbType = (JsonNbType) this;
                    if (jsonNbType.isJsonArray()) {
                        String formatKey = StrUtil.format("coalesce(jsonb_array_length({}),0)", key);
                        QueryRuleEnum finalRuleEnum = ruleEnum == QueryRuleEnum.EMPTY ? QueryRuleEnum.EQ : QueryRuleEnum.GT;
                        String formatVal = querier.formatVariable(NbQueryType.INT, 0, false);
                        expression.add(() -> formatKey, finalRuleEnum, () -> formatVal);
                    } else {
                        throw new NbSQLMessageException("暂时未实现json类型空查询");
                    }
                } else if (isArray()) {
                    String formatKey = StrUtil.format("coalesce(array_length({}, 1),0)", key);
                    QueryRuleEnum finalRuleEnum = ruleEnum == QueryRuleEnum.EMPTY ? QueryRuleEnum.EQ : QueryRuleEnum.GT;
                    String formatVal = querier.formatVariable(NbQueryType.INT, 0, false);
                    expression.add(() -> formatKey, finalRuleEnum, () -> formatVal);
                } else {
                    // Only the TEXT constant takes this path. It is rewritten to BLANK or
                    // NOT_BLANK and passed back into setWhereCondition, so TEXT's rule list must
                    // also allow those rules, as STRING_RULE does, or the assert rejects them.
                    if (this.equals(NbQueryType.TEXT)) {
                        QueryRuleEnum finalRuleEnum = ruleEnum == QueryRuleEnum.EMPTY ? QueryRuleEnum.BLANK : QueryRuleEnum.NOT_BLANK;
                        setWhereCondition(querier, expression, finalRuleEnum, key, val);
                    } else {
                        throw new NbSQLMessageException("该类型不支持 EMPTY 操作");
                    }
                }

                break;
            case INTERS:
                // This is the only branch that passes true as formatVariable's third argument. The
                // value is formatted once, before the segment is added.
                String formatVal = querier.formatVariable(this, val, true);
                expression.add(() -> key,
                        ruleEnum,
                        () -> formatVal
                );
                break;
            default:
                // Any QueryRuleEnum value not handled by a case above fails here, even when the
                // type's rule list includes it.
                throw new NbSQLException("暂不支持该查询方式");
        }
    }

    /**
     * Formats the value once, right away, and adds key, rule and the formatted text as one
     * segment. It serves EQ through LE and the BLANK/NOT_BLANK rewrite, so overriding it changes
     * all of those.
     */
    default void whereOperation(NbQuerier<?> querier, MergeSegments expression, QueryRuleEnum ruleEnum, String key, Object val) {
        String formatVariable = querier.formatVariable(this, val, false);
        expression.add(() -> key,
                ruleEnum,
                () -> formatVariable
        );
    }


    /**
     * 类型字段是否支持排序
     *
     * @return 是否支持排序
     */
    boolean orderAble();

    /**
     * 导入数据时将字符串转化为 需要类型对象<br>
     * 默认返回null，null表明该类型不支持导入<br>
     * 如枚举类型可以实现返回枚举对象
     *
     * @param val excel字符串值（包括null可能性）
     * @return 需要类型 数据，用于set到插入对象中
     */
    default Object formatImportValue(String val) {
        return null;
    }
}
