package cn.zalmebex.nbquerier.core.querier.condition;

import cn.zalmebex.nbquerier.core.metedata.QueryValParam;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;
import cn.zalmebex.nbquerier.enums.NbOrderType;
import cn.zalmebex.nbquerier.enums.QueryRuleEnum;
import cn.zalmebex.nbquerier.exceptions.NbSQLMessageException;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Convenience overloads that all reduce to the abstract where, order and last methods of
 * DoConditionTopside. Each returns the querier so calls can be chained.
 */
public interface DefaultDoCondition<T> extends DoConditionTopside<T> {

    /**
     * 默认pk 查询条件
     *
     * @param ruleEnum {@link QueryRuleEnum}
     * @param value    值
     * @return {@link NbQuerier}
     */
    default NbQuerier<T> wherePk(QueryRuleEnum ruleEnum, Object value) {
        // A null primary key is rejected here with hutool's IllegalArgumentException. The general
        // where would otherwise accept it, since notNull defaults to false.
        Assert.notNull(value, "pk值不能为空");
        return where(getPkName(), ruleEnum, value);
    }

    default NbQuerier<T> wherePk(Object value) {
        return wherePk(QueryRuleEnum.EQ, value);
    }

    default NbQuerier<T> whereAny(String field, Object value) {
        return whereAny(field, value, false);
    }

    default NbQuerier<T> whereNotAny(String field, Object value) {
        // Unlike whereAny, there is no overload that makes the value required. notNull is always
        // false.
        return where(field, QueryRuleEnum.NOT_ANY, value, false);
    }

    default NbQuerier<T> whereAny(String field, Object value, boolean required) {
        return where(field, QueryRuleEnum.ANY, value, required);
    }

    default NbQuerier<T> whereLike(String field, String search) {
        return where(field, QueryRuleEnum.LIKE, search);
    }

    default NbQuerier<T> whereLikeRight(String field, String search) {
        // Matches values starting with search, e.g. "ab" becomes "ab%".
        return where(field, QueryRuleEnum.LIKE, search + "%");
    }

    default NbQuerier<T> whereLikeLeft(String field, String search) {
        // Matches values ending with search, e.g. "ab" becomes "%ab".
        return where(field, QueryRuleEnum.LIKE, "%" + search);
    }

    /**
     * A null or blank string passes null on to whereQrs(JSONObject). Any parse failure, even an
     * Error, is rethrown as NbSQLMessageException with a fixed message and without the original
     * cause.
     */
    default NbQuerier<T> whereQrs(String qrs) {
        JSONObject jsonObject = null;
        if (StrUtil.isNotBlank(qrs)) {
            try {
                jsonObject = JSONUtil.parseObj(qrs);
            } catch (Throwable throwable) {
                throw new NbSQLMessageException("qrs格式错误");
            }
        }
        return whereQrs(jsonObject);
    }

    default NbQuerier<T> whereQrs(Map<String, Object> qrs) {
        // A null map stays null rather than becoming an empty JSONObject, so both overloads hand
        // the same null to the implementation.
        return whereQrs(qrs == null ? null : new JSONObject(qrs));
    }

    /**
     * 相等
     *
     * @param field   字段
     * @param value   值
     * @param notNull 值非空, true 不允许为空, false 允许为空
     */
    default NbQuerier<T> where(String field, Object value, boolean notNull) {
        return where(field, QueryRuleEnum.EQ, value, notNull);
    }

    default NbQuerier<T> where(String field, QueryRuleEnum ruleEnum, Object value) {
        return where(field, ruleEnum, value, false);
    }

    default NbQuerier<T> where(String field, String condition, Object value) {
        return where(field, QueryRuleEnum.parse(condition), value);
    }

    /**
     * INTERS查询
     *
     * @param field 字段
     * @param list  list集合
     */
    default NbQuerier<T> whereInters(String field, Collection<?> list) {
        // INTERS always needs a non-empty list, whatever the caller wants. The call below then
        // passes notNull as false.
        Assert.isFalse(CollUtil.isEmpty(list), "字段:" + field + "数组不能为空");
        return where(field, QueryRuleEnum.INTERS, list);
    }

    /**
     * in查询
     *
     * @param field 字段
     * @param list  list集合
     */
    default NbQuerier<T> whereIn(String field, Collection<?> list) {
        // Defaults notNull to true, so a null or empty list throws here.
        return whereIn(field, list, true);
    }

    /**
     * in查询
     *
     * @param field 字段
     * @param list  list集合
     */
    default NbQuerier<T> whereIn(String field, Collection<?> list, boolean notNull) {
        // The check fires only when notNull is true. With false, an empty or null list reaches
        // where unchanged.
        Assert.isFalse(CollUtil.isEmpty(list) && notNull, "字段:" + field + "数组不能为空");
        return where(field, QueryRuleEnum.IN, list, notNull);
    }

    /**
     * not in查询
     *
     * @param field 字段
     * @param list  list集合
     */
    default NbQuerier<T> whereNotIn(String field, Collection<?> list) {
        // No emptiness check, and notNull is always false.
        return where(field, QueryRuleEnum.NOT_IN, list, false);
    }

    /**
     * 或条件组
     *
     * @param consumer 条件构建
     * @return {@link NbQuerier}
     */
    NbQuerier<T> whereOr(Consumer<NbQuerier<T>> consumer);

    /**
     * 不为空字段
     *
     * @param field 字段
     */
    default NbQuerier<T> whereNotNull(String field) {
        return where(field, QueryRuleEnum.NOT_NULL, null, false);
    }

    /**
     * 为空字段
     *
     * @param field 字段
     */
    default NbQuerier<T> whereNull(String field) {
        return where(field, QueryRuleEnum.NULL, null, false);
    }

    /**
     * 查询字段等于值 or null
     *
     * @param field 字段
     */
    default NbQuerier<T> whereOrNull(String field, Object value) {
        return where(i -> {
            // The equality and the IS NULL test sit inside one where group, so the or applies only
            // between these two. The equality uses notNull true.
            i.where(field, value, true).or().whereNull(field);
        });
    }

    default NbQuerier<T> where(String field, Object value) {
        return where(field, value, false);
    }


    /**
     * 自定义sql 参数条件 sql表达式中的{参数名}
     *
     * @param sql   自定义sql
     * @param value 替换参数
     * @return {@link NbQuerier}
     */
    default NbQuerier<T> whereExpr(String sql, QueryValParam... value) {
        // {name} placeholders in sql are substituted by parseSqlParam, and the result is added as
        // a raw sql condition.
        return where(parseSqlParam(sql, value));
    }

    NbQuerier<T> page(int pageNo, int pageSize);

    /**
     * limit length
     *
     * @param length 长度
     * @return {@link NbQuerier}
     */
    default NbQuerier<T> limit(int length) {
        // Zero is allowed. The keyword is fixed text whatever getDbType returns, e.g. limit(10)
        // appends "LIMIT 10" through last.
        Assert.isTrue(length >= 0, "limit length必须大于或等于0");
        return last("LIMIT " + length);
    }

    /**
     * 排序字段
     *
     * @param sort   sort {@link NbOrderType}
     * @param fields 字段
     * @return {@link NbQuerier}
     */
    default NbQuerier<T> order(String sort, String... fields) {
        return order(NbOrderType.parse(sort), fields);
    }

    /**
     * 指定列升序排
     *
     * @param fields 字段
     * @return {@link NbQuerier}
     */
    default NbQuerier<T> asc(String... fields) {
        return order(NbOrderType.ASC, fields);
    }

    /**
     * 指定列降序排
     *
     * @param fields 字段
     * @return {@link NbQuerier}
     */
    default NbQuerier<T> desc(String... fields) {
        return order(NbOrderType.DESC, fields);
    }

}
