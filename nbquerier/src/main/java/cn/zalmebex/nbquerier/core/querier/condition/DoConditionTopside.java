package cn.zalmebex.nbquerier.core.querier.condition;

import cn.zalmebex.nbquerier.core.metedata.IQueryItem;
import cn.zalmebex.nbquerier.core.metedata.QueryValParam;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;
import cn.zalmebex.nbquerier.enums.DbType;
import cn.zalmebex.nbquerier.enums.NbOrderType;
import cn.zalmebex.nbquerier.enums.NullsPosition;
import cn.zalmebex.nbquerier.enums.QueryRuleEnum;
import cn.hutool.json.JSONObject;

import java.util.function.Consumer;

import org.springframework.lang.Nullable;

/**
 * Core operations that the default overloads in DefaultDoCondition route to. Implementations
 * decide how each condition, group, order and raw sql fragment is rendered.
 */
public interface DoConditionTopside<T> extends NbQuerierTopside<T> {

    /**
     * 自定义sql
     *
     * @param sql 自定义sql
     * @return {@link NbQuerier}
     */
    NbQuerier<T> where(String sql);

    /**
     * qrs 查询
     *
     * @param qrs 查询对象
     * @return {@link NbQuerier}
     */
    NbQuerier<T> whereQrs(JSONObject qrs);

    /**
     * 排序字段
     *
     * @param type   type {@link NbOrderType}
     * @param fields 字段
     * @return {@link NbQuerier}
     */
    default NbQuerier<T> order(NbOrderType type, String... fields) {
        // Passes a null NullsPosition, which the full overload declares @Nullable. Null ordering
        // is therefore left unspecified for these fields.
        return order(type, null, fields);
    }

    /**
     * 排序字段
     *
     * @param type   {@link NbOrderType}
     * @param fields 字段
     * @return {@link NbQuerier}
     */
    NbQuerier<T> order(NbOrderType type, @Nullable NullsPosition nullsPosition, String... fields);

    /**
     * 或
     *
     * @return {@link NbQuerier}
     */
    NbQuerier<T> or();

    /**
     * 取非
     *
     * @return {@link NbQuerier}
     */
    NbQuerier<T> not();

    /**
     * 条件
     *
     * @param field 字段
     * @param value 值
     * @return {@link NbQuerier}
     */
    NbQuerier<T> where(String field, QueryRuleEnum ruleEnum, Object value, boolean notNull);

    /**
     * 条件
     *
     * @return {@link NbQuerier}
     */
    NbQuerier<T> where(IQueryItem item, QueryRuleEnum ruleEnum, Object value, boolean notNull);

    /**
     * 基于实体查询
     *
     * @return {@link NbQuerier}
     */
    NbQuerier<T> where(T entity);

    /**
     * 条件组
     *
     * @param consumer 条件构建
     * @return {@link NbQuerier}
     */
    NbQuerier<T> where(Consumer<NbQuerier<T>> consumer);

    /**
     * exists子查询
     *
     * @param querier querier
     * @return {@link NbQuerier}
     */
    NbQuerier<T> whereExists(NbQuerier<?> querier);

    /**
     * In查询子查询
     *
     * @param field  字段
     * @param querier 子查询querier
     * @return {@link NbQuerier}
     */
    NbQuerier<T> whereIn(String field, NbQuerier<?> querier);

    /**
     * NotIn查询
     *
     * @param field  字段
     * @param querier 子查询querier
     * @return {@link NbQuerier}
     */
    NbQuerier<T> whereNotIn(String field, NbQuerier<?> querier);

    /**
     * limit offset, length
     *
     * @param length 长度
     * @return {@link NbQuerier}
     */
    NbQuerier<T> limit(int offset, int length);

    /**
     * 追加sql到末尾,请注意,防止SQL注入
     *
     * @param sql sql
     * @return {@link NbQuerier}
     */
    NbQuerier<T> last(String sql);


    /**
     * 解析sql参数
     *
     * @param sql    原始sql
     * @param params 参数
     * @return 替换后的sql
     */
    String parseSqlParam(String sql, QueryValParam... params);

    /**
     * 获取数据库类型
     *
     * @return {@link DbType}
     */
    DbType getDbType();
}
