/*
 * Declares the fluent query-building interface through which callers start, shape and run SQL
 * queries and updates against a table, entity class, query info or another querier. Static
 * factories obtain an INbQueryBuilder, mostly from the Spring context, and return a querier built
 * by it, so most factories need a running Spring context. Instance methods chain: they add fields,
 * joins, grouping, ordering, update expressions, data scope and nested one-to-one or one-to-many
 * queries, then bind a connection, transaction or batch. The wrapper and from factories nest an
 * existing querier as the FROM source of a new one and share its param builder, so both queriers
 * gather bind parameters in the same place.
 */
package cn.zalmebex.nbquerier.core.querier;

import cn.zalmebex.nbquerier.annotation.NbView;
import cn.zalmebex.nbquerier.annotation.TableJoin;
import cn.zalmebex.nbquerier.config.NbQuerierConfigFactory;
import cn.zalmebex.nbquerier.config.NbQuerierConfiguration;
import cn.zalmebex.nbquerier.config.NbQuerierCons;
import cn.zalmebex.nbquerier.core.components.builder.INbQueryBuilder;
import cn.zalmebex.nbquerier.core.components.executor.INbExecutor;
import cn.zalmebex.nbquerier.core.components.type.INbQueryType;
import cn.zalmebex.nbquerier.core.conditions.ISqlSegment;
import cn.zalmebex.nbquerier.core.conditions.segments.MergeSegments;
import cn.zalmebex.nbquerier.core.metedata.ConditionAgg;
import cn.zalmebex.nbquerier.core.metedata.INbExecuteBatch;
import cn.zalmebex.nbquerier.core.metedata.JoinTableRule;
import cn.zalmebex.nbquerier.core.metedata.NbExecuteBatch;
import cn.zalmebex.nbquerier.core.metedata.NbQueryInfo;
import cn.zalmebex.nbquerier.core.metedata.OrderInfoStr;
import cn.zalmebex.nbquerier.core.metedata.PrimaryKey;
import cn.zalmebex.nbquerier.core.metedata.QueryField;
import cn.zalmebex.nbquerier.core.metedata.QueryValParam;
import cn.zalmebex.nbquerier.core.metedata.field.ClassNbField;
import cn.zalmebex.nbquerier.core.metedata.inter.INbField;
import cn.zalmebex.nbquerier.core.metedata.inter.INbTable;
import cn.zalmebex.nbquerier.core.metedata.table.VirtualTable;
import cn.zalmebex.nbquerier.core.querier.execute.DoFunction;
import cn.zalmebex.nbquerier.core.querier.execute.DoUpdate;
import cn.zalmebex.nbquerier.core.transaction.INbTransaction;
import cn.zalmebex.nbquerier.enums.NbFieldType;
import cn.zalmebex.nbquerier.enums.NbOrderType;
import cn.zalmebex.nbquerier.enums.QueryType;
import cn.zalmebex.nbquerier.toolkit.SqlUtils;
import cn.zalmebex.nbquerier.toolkit.support.SFunction;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.BooleanUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.spring.SpringUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.lang.Nullable;

/**
 * Combines SQL segment rendering, function execution, updates and result mapping with the builder
 * methods below, and almost every builder method returns the querier so calls can be chained.
 */
public interface NbQuerier<T> extends ISqlSegment, DoFunction<T>, DoUpdate<T>, IResultMap<T> {

    /**
     * The count is handed unchanged to NbExecuteBatch; queriers join the batch later through
     * batch(executeBatch).
     */
    static INbExecuteBatch startBatch(int num){
        return new NbExecuteBatch(num);
    }

    /**
     * Looks up the NbQuerierConfiguration bean on each call, so this fails when no Spring context
     * holds that bean.
     */
    static INbExecutor newExecutor() {
        return SpringUtil.getBean(NbQuerierConfiguration.class).newNbExecutor();
    }

    MergeSegments getExpression();

    /**
     * A null alias leaves the choice of alias to the builder.
     */
    static <T> NbQuerier<T> table(Class<T> clazz){
        return table(clazz, null);
    }

    static NbQuerier<?> wrapper(NbQuerier<?> fromQuerier){
        // Reuses the inner querier's own alias for its main table, so the outer query addresses
        // the subquery under the same name.
        return wrapper(fromQuerier, fromQuerier.getTableAlias(fromQuerier.getTableName()));
    }

    static NbQuerier<?> wrapper(NbQuerier<?> fromQuerier, String alias){
        // The builder comes from the Spring context, and the new querier starts empty until the
        // query info below is attached.
        INbQueryBuilder builder = SpringUtil.getBean(INbQueryBuilder.class);
        DefaultNbQuerier<?> result = builder.newNbQuerier();

        NbQueryInfo queryInfo = new NbQueryInfo();
        // FORM_QUERY marks the outer querier as selecting from a nested querier rather than from a
        // stored table.
        queryInfo.setQueryType(QueryType.FORM_QUERY);
        queryInfo.setAlias(alias);

        // new VirtualTable
        String virtualTableName = String.format(NbQuerierCons.SUB_SQL, alias);
        List<ClassNbField> nbFields = new ArrayList<>();
        // nbFields is handed to the constructor while still empty and is filled by the loop below.
        VirtualTable virtualTable = new VirtualTable(virtualTableName, null, new PrimaryKey(), nbFields);

        // Each non-DELETE field of the inner query is copied by name, field type and query type
        // onto the virtual table, so the outer field list leaves out the delete marker column.
        for (INbField field : fromQuerier.getQueryInfo().getFields()) {
            if(field.getFieldType() == NbFieldType.DELETE) continue;
            ClassNbField nbField = new ClassNbField();
            nbFields.add(nbField);
            nbField.setName(field.getName());
            nbField.setFieldType(field.getFieldType());
            nbField.setQueryType(field.getQueryType());
            nbField.setTable(virtualTable);
            // An ORDER field of the wrapped query is also added to that query's own select list,
            // qualified with the alias of its source table, so the outer query can refer to it by
            // name. The default field list already selects it, so it is not added again then.
            if(field.getFieldType() == NbFieldType.ORDER && StrUtil.isNotBlank(fromQuerier.getQueryInfo().getSetField())) {
                // The alias is looked up by the field's source table name in the inner querier's
                // alias map.
                String tableAlias = fromQuerier.getTableAliasMap().get(field.getTableName());
                fromQuerier.additionField(SqlUtils.withAlias(tableAlias, field.getName()));
            }
        }
        queryInfo.setTable(virtualTable);

        // The inner querier is kept as the FROM source and is rendered inside the outer query.
        queryInfo.setFromQuerier(fromQuerier);
        result.setQueryInfo(queryInfo);
        // 一些关键信息获取
        DefaultNbQuerier defaultNbQuerier = (DefaultNbQuerier) fromQuerier;
        // Sharing the param builder lets the outer and inner queriers add bind parameters to one
        // common collection.
        result.setParamBuilder(defaultNbQuerier.getParamBuilder());
        return result;
    }

    /**
     * Unlike wrapper, this reuses the inner query's table metadata directly instead of building a
     * virtual table; like wrapper, it shares the inner querier's param builder.
     */
    static NbQuerier<?> from(NbQuerier<?> fromQuerier, String alias){
        INbQueryBuilder builder = SpringUtil.getBean(INbQueryBuilder.class);
        DefaultNbQuerier<?> result = builder.newNbQuerier();

        NbQueryInfo queryInfo = new NbQueryInfo();
        queryInfo.setQueryType(QueryType.FORM_QUERY);
        queryInfo.setAlias(alias);

        queryInfo.setFromQuerier(fromQuerier);

        NbQueryInfo fromQuerierInfo = fromQuerier.getQueryInfo();
        // The inner table metadata is shared, not copied, and no ORDER fields are added to the
        // inner select list as wrapper does.
        queryInfo.setTable(fromQuerierInfo.getTable());

        result.setQueryInfo(queryInfo);
        result.setParamBuilder(((DefaultNbQuerier<?>) fromQuerier).getParamBuilder());
        return result;
    }

    /**
     * Passes null for both the result class and the alias.
     */
    static <T> NbQuerier<T> table(INbTable table){
        return table(table, null, null);
    }

    static <T> NbQuerier<T> table(NbQuerier<?> querier, Class<T> clazz){
        INbQueryBuilder builder = SpringUtil.getBean(INbQueryBuilder.class);
        // Builds a querier over another querier, with clazz as its result type.
        return builder.build(querier, clazz);
    }

    static <T> NbQuerier<T> table(INbTable table, @Nullable Class<T> clazz){
        return table(table, clazz, null);
    }

    static <T> NbQuerier<T> table(INbTable table, String alias){
        return table(table, null, alias);
    }

    static <T> NbQuerier<T> table(Class<T> clazz, String alias){
        // Unlike the other factories, this one takes the builder from the NbQuerierConfigFactory
        // singleton instead of the Spring context.
        INbQueryBuilder builder = NbQuerierConfigFactory.INSTANCE.getConfiguration().getNbQueryBuilder();
        return builder.build(clazz, alias);
    }

    static <T> NbQuerier<T> table(INbTable table, @Nullable Class<T> tableClazz, String alias){
        INbQueryBuilder builder = SpringUtil.getBean(INbQueryBuilder.class);
        return builder.build(table, tableClazz, alias);
    }

    static <T> NbQuerier<T> table(NbQueryInfo queryInfo){
        INbQueryBuilder builder = SpringUtil.getBean(INbQueryBuilder.class);
        // The query info is used as prepared, with no class or alias resolution.
        return builder.build(queryInfo);
    }

    @Deprecated
    static <T> NbQuerier<T> view(Class<T> viewClazz, Class<?> tableClazz, String alias){
        INbQueryBuilder builder = SpringUtil.getBean(INbQueryBuilder.class);
        // Query info is built from the table class, while rows are mapped into the view class
        // through setResultClass.
        NbQueryInfo queryInfo = builder.buildQueryInfo(tableClazz, alias);
        NbQuerier<T> querier = builder.build(queryInfo);
        return querier.setResultClass(viewClazz);
    }

    @Deprecated
    static <T> NbQuerier<T> view(Class<T> view){
        NbView nbView = view.getAnnotation(NbView.class);
        // A view class without @NbView fails this assertion.
        Assert.notNull(nbView, "@NbView不能为空");
        // The master table and alias come from the annotation.
        NbQuerier<T> querier = view(view, nbView.masterTable(), nbView.alias());
        TableJoin[] joins = nbView.joins();
        if(joins.length > 0) {
            for (TableJoin join : joins) {
                // Each declared join uses the two-argument leftJoin, which takes no ON condition.
                querier.leftJoin(join.joinTable(), join.alias());
            }
        }
        return querier;
    }


    NbQuerier<T> addRowNum(String alias, String orderBy, String partitionBy);

    NbQuerier<T> additionField(String fieldName);

    NbQuerier<T> additionFields(List<String> fieldNames);

    NbQuerier<T> field(String field);

    default NbQuerier<T> emptyField() {
        return field("");
    }

    default NbQuerier<T> field(SFunction<T, ?> field){
        return field(getFieldName(field));
    }

    default NbQuerier<T> field(SFunction<T, ?>... fields){
        // The field names are joined with commas, so lambdas resolving to "a" and "b" produce the
        // field string "a,b".
        return field(CollUtil.join(Arrays.asList(getFieldNames(Arrays.asList(fields))), ","));
    }

    default NbQuerier<T> field(List<SFunction<T, ?>> fields){
        return field(CollUtil.join(Arrays.asList(getFieldNames(fields)), ","));
    }

    NbQuerier<T> leftJoin(Class<?> joinClazz, String alias, String on);

    <F, E> NbQuerier<T> leftJoin(Class<F> joinClazz, String alias, SFunction<F,E> joinField, SFunction<T,E> field);

    NbQuerier<T> leftJoin(Class<?> joinClazz, String alias);

    NbQuerier<T> leftJoin(NbQueryInfo queryInfo, String on, boolean lateral);

    default NbQuerier<T> leftJoin(NbQueryInfo queryInfo, String on) {
        // Defaults to a non-lateral join.
        return leftJoin(queryInfo, on, false);
    }

    @Deprecated
    NbQuerier<T> leftJoin(NbQuerier<?> querier, String alias);

    default NbQuerier<T> leftJoin(NbQuerier<?> querier, String alias, String on){
        // Defaults to a non-lateral join with the given alias and ON condition.
        return  leftJoin(querier, alias, on, false);
    }

    NbQuerier<T> leftJoin(NbQuerier<?> querier, String alias, String on, boolean lateral);

    QueryField findQueryField(String fieldName, String tableName);

    QueryField findQueryField(String fieldName);

    default NbQuerier<T> with(Consumer<NbQuerier<T>> consumer){
        // The consumer runs at once on this querier, and returning this keeps the chain going.
        consumer.accept(this);
        return this;
    }

    default NbQuerier<T> addQueryField(String name, INbQueryType type){
        // Appends directly to the list from getQueryFields, so that list must be mutable.
        this.getQueryFields().add(new QueryField().setName(name).setType(type));
        return this;
    }

    default NbQuerier<T> with(Boolean condition, Consumer<NbQuerier<T>> consumer){
        // A null condition counts as false, so the consumer is skipped.
        if(BooleanUtil.isTrue(condition)) {
            return with(consumer);
        } else {
            return this;
        }
    }

    List<QueryValParam> getParams();

    List<ConditionAgg> getConditionAggList();

    List<JoinTableRule> getJoins();

    String formatVariable(INbQueryType type, Object value, boolean update);

    String formatVariable(QueryValParam param);

    String formatVariable(INbQueryType type, Object value, boolean update, boolean toArray);

    default NbQuerier<T> dataScope(List<Object> dataScope){
        // An empty or null list is rejected by the assertion; the single-object overload below
        // copies a collection into a list and wraps any other value in a one-element list.
        Assert.notEmpty(dataScope, "数据权限不能为空");
        this.getQueryInfo().setDataScope(dataScope);
        return this;
    }

    default NbQuerier<T> dataPerm(Object permValue){
        this.getQueryInfo().setPermValue(permValue);
        return this;
    }

    default NbQuerier<T> dataScope(Object dataScope){
        // A collection is copied into a new list, so a set of three ids becomes a three-element
        // list, and a single value such as 5 becomes [5]; a value whose static type is
        // List<Object> goes straight to the list overload above.
        return dataScope(dataScope instanceof Collection ? new ArrayList<Object>((Collection<?>) dataScope) : ListUtil.toList(dataScope));
    }

    boolean hasWhere();

    default NbQuerier<T> withDelete(){
        // Sets a flag on the query info; the rendering code reads it later.
        this.getQueryInfo().setWithDelete(true);
        return this;
    }

    NbQuerier<T> alias(String alias);

    NbQuerier<T> withMany(String fieldName, NbQuerier<?> querier);

    NbQuerier<T> withOne(String fieldName, NbQuerier<?> querier);

    default NbQuerier<T> withOne(SFunction<T, ?> fieldName, NbQuerier<?> querier){
        return withOne(getFieldName(fieldName), querier);
    }

    String buildConnect(NbQuerier<?> querier);

    String connectParam(NbQuerier<?> querier, String sql);

    default NbQuerier<T> withMany(SFunction<T, List<?>> fieldName, NbQuerier<?> querier){
        return withMany(fieldName, querier, true);
    }

    default NbQuerier<T> withMany(SFunction<T, List<?>> fieldName, NbQuerier<?> querier, boolean inline){
        // The list property name is resolved with getFieldName(fieldName, false) and passed to the
        // string overload.
        return withMany(getFieldName(fieldName, false), querier);
    }

    NbQuerier<T> withManyCount(String fieldName, NbQuerier<?> querier);

    default NbQuerier<T> withManyCount(SFunction<T, ?> fieldName, NbQuerier<?> querier){
        return withManyCount(getFieldName(fieldName, false), querier);
    }

    NbQuerier<T> union(NbQuerier<T> querier);

    NbQuerier<T> unionAll(NbQuerier<T> querier);

    NbQuerier<T> having(String having);

    NbQuerier<T> group(String... groups);

    default NbQuerier<T> group(SFunction<T, ?> group){
        return group(getFieldName(group));
    }

    default NbQuerier<T> fieldReplace(boolean val){
        // Stores the flag on the query info for use when the query is rendered.
        this.getQueryInfo().setFieldReplace(val);
        return this;
    }

    NbQuerier<T> autoOrder();

    NbQuerier<T> updateExpr(String sql);

    default NbQuerier<T> setNull(SFunction<T, ?> f){
        return setNull(getFieldName(f, false));
    }

    default NbQuerier<T> setNull(String fieldName){
        // The name goes into the expression as given, so field "remark" yields "remark=null".
        return updateExpr(fieldName + "=null");
    }

    default NbQuerier<T> updateExpr(String sql, QueryValParam... params){
        // parseSqlParam merges the params into the SQL text before it is stored as an update
        // expression.
        return updateExpr(parseSqlParam(sql, params));
    }

    @Deprecated
    NbQuerier<T> updateExpr(String sql, Object... args);

    QueryField findField(String fieldName);

    default NbQuerier<T> updateRemoveArrayItem(SFunction<T, ?> fieldFunc, Object item){
        String fieldName = getFieldName(fieldFunc);
        // The field is looked up by the name resolved from the lambda, and its type decides how
        // the item is formatted.
        QueryField field = findField(fieldName);
        INbQueryType type = field.getType();
        // Only array-typed fields pass, because the item is formatted with the array's element
        // type.
        Assert.isTrue(type.isArray(), "只支持数组类型移除元素");
        String param = formatVariable(type.getArraySubType(), item, true);
        // Uses the array_remove SQL function, so for a field named tags the result is
        // "tags=array_remove(tags,<param>)", where <param> is what formatVariable returned.
        String sql = StrUtil.format("{}=array_remove({},{})", field.getName(), field.getName(), param);
        return updateExpr(sql);
    }

    NbQuerier<T> setResultClass(Class<T> resultClass);

    NbQuerier<T> tableSchema(String schema);

    default String getTableName(){
        return getQueryInfo().getTableName();
    }

    default NbQuerier<T> order(List<OrderInfoStr> defaultOrderInfos) {
        // Entries are applied in list order through order(...), and an empty list adds no
        // ordering.
        for (OrderInfoStr defaultOrderInfo : defaultOrderInfos) {
            order(NbOrderType.parse(defaultOrderInfo.getOrder()), defaultOrderInfo.getNullsPosition(), defaultOrderInfo.getOrderBy());
        }
        return this;
    }

    default NbQuerier<T> allowSetNull(){
        // Sets a flag on the query info that allows fields to be set to null in updates.
        getQueryInfo().setAllowSetNull(true);
        return this;
    }

    String getDsName();

    NbQuerier<T> lock();

    NbQuerier<T> setConnection(Connection connection);

    NbQuerier<T> setTx(INbTransaction transaction);

    /**
     * 添加到批量执行
     */
    NbQuerier<T> batch(INbExecuteBatch executeBatch);

}
