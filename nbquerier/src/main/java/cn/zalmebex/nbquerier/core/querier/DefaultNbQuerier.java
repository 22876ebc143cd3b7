/*
 * Builds SQL for one main table through a fluent API and runs it. Callers first supply the table
 * description with setQueryInfo, then add conditions, joins, grouping, ordering, paging and update
 * values, and finally call select, find, count, exist, update, save or delete. Conditions collect
 * in the MergeSegments expression. Column names are resolved against queryFields and
 * tableAliasMap, which setQueryInfo, the join methods and alias keep filling. The configured sql
 * builder turns this querier's state into SQL text, the ParamBuilder holds the bound values, and
 * each run gets a fresh executor from newExecutor. Registered result callbacks run on what the
 * select methods return.
 */
package cn.zalmebex.nbquerier.core.querier;

import cn.zalmebex.nbquerier.config.NbQuerierConfiguration;
import cn.zalmebex.nbquerier.config.NbQuerierCons;
import cn.zalmebex.nbquerier.config.properties.NbQuerierProperties;
import cn.zalmebex.nbquerier.core.components.builder.INbQueryBuilder;
import cn.zalmebex.nbquerier.core.components.builder.INbSqlBuilder;
import cn.zalmebex.nbquerier.core.components.builder.impl.ParamBuilder;
import cn.zalmebex.nbquerier.core.components.dialect.IDialectWare;
import cn.zalmebex.nbquerier.core.components.executor.INbExecutor;
import cn.zalmebex.nbquerier.core.components.executor.options.DoUpdateOptions;
import cn.zalmebex.nbquerier.core.components.type.INbQueryType;
import cn.zalmebex.nbquerier.core.components.type.NbQueryType;
import cn.zalmebex.nbquerier.core.conditions.ILaterQuerier;
import cn.zalmebex.nbquerier.core.conditions.ISqlSegment;
import cn.zalmebex.nbquerier.core.conditions.segments.MergeSegments;
import cn.zalmebex.nbquerier.core.func.BuildInFunc;
import cn.zalmebex.nbquerier.core.metedata.ConditionAgg;
import cn.zalmebex.nbquerier.core.metedata.INbExecuteBatch;
import cn.zalmebex.nbquerier.core.metedata.IQueryItem;
import cn.zalmebex.nbquerier.core.metedata.JoinTableRule;
import cn.zalmebex.nbquerier.core.metedata.JsonPropQueryItem;
import cn.zalmebex.nbquerier.core.metedata.NbQueryInfo;
import cn.zalmebex.nbquerier.core.metedata.OrderInfo;
import cn.zalmebex.nbquerier.core.metedata.PageInfo;
import cn.zalmebex.nbquerier.core.metedata.QueryField;
import cn.zalmebex.nbquerier.core.metedata.QueryFields;
import cn.zalmebex.nbquerier.core.metedata.QueryItem;
import cn.zalmebex.nbquerier.core.metedata.QueryValParam;
import cn.zalmebex.nbquerier.core.metedata.ResultConsumer;
import cn.zalmebex.nbquerier.core.metedata.custom.BaseCustomEntity;
import cn.zalmebex.nbquerier.core.metedata.custom.CustomEntityBuilder;
import cn.zalmebex.nbquerier.core.metedata.field.ClassNbField;
import cn.zalmebex.nbquerier.core.metedata.inter.INbField;
import cn.zalmebex.nbquerier.core.metedata.querier.UpdateData;
import cn.zalmebex.nbquerier.core.metedata.table.ClassNbTable;
import cn.zalmebex.nbquerier.core.metedata.table.ThisTable;
import cn.zalmebex.nbquerier.core.metedata.table.VirtualTable;
import cn.zalmebex.nbquerier.core.querier.qrs.QueryExprParser;
import cn.zalmebex.nbquerier.core.registry.NbInterceptorRegistry;
import cn.zalmebex.nbquerier.core.transaction.INbTransaction;
import cn.zalmebex.nbquerier.enums.DbType;
import cn.zalmebex.nbquerier.enums.IdType;
import cn.zalmebex.nbquerier.enums.JoinType;
import cn.zalmebex.nbquerier.enums.NbFieldType;
import cn.zalmebex.nbquerier.enums.NbOrderType;
import cn.zalmebex.nbquerier.enums.NullsPosition;
import cn.zalmebex.nbquerier.enums.QueryRuleEnum;
import cn.zalmebex.nbquerier.enums.QueryType;
import cn.zalmebex.nbquerier.enums.ResultType;
import cn.zalmebex.nbquerier.enums.SqlKeyword;
import cn.zalmebex.nbquerier.enums.WrapperKeyword;
import cn.zalmebex.nbquerier.exceptions.NbSQLException;
import cn.zalmebex.nbquerier.exceptions.NbSQLExecuteException;
import cn.zalmebex.nbquerier.exceptions.NbSQLMessageException;
import cn.zalmebex.nbquerier.toolkit.BuildUtils;
import cn.zalmebex.nbquerier.toolkit.LambdaUtils;
import cn.zalmebex.nbquerier.toolkit.NbEnumUtils;
import cn.zalmebex.nbquerier.toolkit.SqlUtils;
import cn.zalmebex.nbquerier.toolkit.map.UnderlineCaseMap;
import cn.zalmebex.nbquerier.toolkit.support.SFunction;
import cn.zalmebex.nbquerier.toolkit.support.SerializedLambda;
import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.map.BiMap;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.Nullable;

/**
 * Each instance keeps its own conditions, joins, aliases and parameters. A nested querier passed
 * to whereIn, whereExists, leftJoin or withMany is therefore built on its own, and buildConnect
 * copies its SQL and parameter values into this one.
 */
public class DefaultNbQuerier<T> implements NbQuerier<T> {
    private static final Logger log = LoggerFactory.getLogger(DefaultNbQuerier.class);

    /**
     * Taken from the configuration in the constructor and never reassigned; the sql builder turns
     * this querier's state into SELECT, UPDATE, DELETE, INSERT and function SQL.
     */
    private final INbSqlBuilder sqlBuilder;
    private final INbQueryBuilder queryBuilder;
    private final NbQuerierProperties config;
    private final NbInterceptorRegistry interceptorChain;
    private final IDialectWare dialectWare;
    private final NbQuerierConfiguration configuration;

    /**
     * Description of the main table, stored by setQueryInfo. page, field, alias, tableSchema,
     * unionAll and additionFields write into this object, so it must be set before any of them is
     * called.
     */
    private NbQueryInfo queryInfo;
    /**
     * When set, newExecutor takes its transaction from the batch, and a hard delete leaves that
     * transaction open.
     */
    private INbExecuteBatch batch;
    private Class<T> resultClass;
    /**
     * Join rules in the order they were added; parseJoinOn searches them in this order when it
     * looks for a foreign key.
     */
    private final List<JoinTableRule> joins = new ArrayList<>();
    /**
     * Created lazily by safeGetConditionAggList, so getConditionAggList returns null until an
     * aggregate has been added.
     */
    private List<ConditionAgg> conditionAggList;
    /**
     * Every field that conditions, ordering and grouping may refer to, loaded from the main table
     * and from each joined table or sub query.
     */
    protected QueryFields queryFields = new QueryFields();
    /**
     * Formats placeholders and keeps the bound parameter values that getParams hands to the
     * executor.
     */
    private ParamBuilder paramBuilder = new ParamBuilder();
    /**
     * The current condition tree. where(Consumer) and whereOr swap it for a fresh one while their
     * consumer runs.
     */
    protected MergeSegments expression = new MergeSegments();
    /**
     * Raw SQL tail appended after the expression in getSqlSegment; last appends to it and exist
     * restores it afterwards.
     */
    protected String lastSql;
    // FOR UPDATE 放在 lastSql(含 limit)之后
    private boolean lock;
    /**
     * Used by newExecutor only when neither a batch nor a transaction is set.
     */
    private Connection connection;
    private INbTransaction tx;
    private ResultConsumer<T> resultConsumer = new ResultConsumer<>();
    /**
     * Maps a table name to its alias. Because it is a BiMap, containsValue can check in
     * getJoinQueryInfo that an alias is not used twice.
     */
    private BiMap<String, String> tableAliasMap = new BiMap<>(new HashMap<>());
    /**
     * Stays null until set, updateExpr or a soft delete creates it; update refuses to run while it
     * is null.
     */
    private UpdateData updateData;

    /**
     * Creates the update holder on first use so that set and updateExpr can add to it without a
     * null check.
     */
    public UpdateData safeGetUpdateData() {

        if (updateData == null) {
            updateData = new UpdateData();
        }
        return updateData;
    }

    /**
     * Lazily creates the aggregate list; addConditionAgg is the method that goes through it.
     */
    public List<ConditionAgg> safeGetConditionAggList() {
        if (conditionAggList == null) {
            conditionAggList = new ArrayList<>();
        }
        return conditionAggList;
    }

    /**
     * Reads every collaborator from the configuration. Any failure, including a failed not-null
     * assertion, is rethrown as NbSQLMessageException, and only the original message is passed on.
     */
    public DefaultNbQuerier(NbQuerierConfiguration configuration) {
        this.configuration = configuration;
        try {
            this.config = configuration.getConfig();
            this.queryBuilder = configuration.getNbQueryBuilder();
            Assert.notNull(queryBuilder, "queryBuilder不能为空");

            this.sqlBuilder = configuration.getNbSqlBuilder();
            Assert.notNull(queryBuilder, "SqlBuilder不能为空");

            this.interceptorChain = configuration.getNbInterceptorRegistry();
            Assert.notNull(interceptorChain, "interceptorChain不能为空");

            this.dialectWare = configuration.getDialectWare();
            Assert.notNull(interceptorChain, "dialectWare 不能为空");
        } catch (Exception e) {
            throw new NbSQLMessageException("创建查询对象失败:" + e.getMessage());
        }
    }

    /**
     * For a ThisTable.ME query only queryInfo is stored: no alias is registered and no fields are
     * loaded. Any other table registers its name with its alias and loads its fields.
     */
    public void setQueryInfo(NbQueryInfo nbQueryInfo) {
        this.queryInfo = nbQueryInfo;
        //本级类查询
        if (ThisTable.ME.equals(nbQueryInfo.getTable())) {
            return;
        }
        Assert.isFalse(tableAliasMap.containsKey(nbQueryInfo.getSql()), "已存在该别名");
        tableAliasMap.put(nbQueryInfo.getTableName(), nbQueryInfo.getAlias());
        //装载字段
        Assert.notNull(nbQueryInfo.getFields(), "字段列表不能为空");
        // Only fields flagged isQuery are loaded. Each is tagged with its own table name when that
        // is not blank, and with the main table's name otherwise, so that alias lookups for
        // redirected columns point at the right table.
        List<QueryField> list = nbQueryInfo.getFields().stream().filter(INbField::isQuery).map(i -> new QueryField(i.getQueryType(),
                i.getName(),
                ObjectUtil.defaultIfBlank(i.getTableName(), nbQueryInfo.getTableName()),
                null,
                i.getRedirect())).collect(Collectors.toList());
        queryFields.puts(list);
    }

    /**
     * Groups conditions as one unit. A fresh expression collects what the consumer adds, and if
     * hasWhere sees anything in its normal segments, the whole group is added to the outer
     * expression as a single APPLY segment. The outer expression is always restored.
     */
    @Override
    public NbQuerier<T> where(Consumer<NbQuerier<T>> consumer) {
        MergeSegments old = expression;
        expression = new MergeSegments();
        consumer.accept(this);
        if (hasWhere()) {
            old.add(WrapperKeyword.APPLY, expression);
        }
        expression = old;
        return this;
    }

    /**
     * Same grouping as where(Consumer), but the group is joined to what came before with OR. When
     * the consumer adds nothing, the outer expression comes back unchanged and no OR is written.
     */
    @Override
    public NbQuerier<T> whereOr(Consumer<NbQuerier<T>> consumer) {
        MergeSegments old = expression;
        expression = new MergeSegments();
        consumer.accept(this);
        if (hasWhere()) {
            MergeSegments temp = expression;
            expression = old;
            // The outer expression must be restored before or() is called, or the OR keyword would
            // land inside the group instead of in front of it.
            or().getExpression().add(WrapperKeyword.APPLY, temp);
        } else {
            expression = old;
        }
        return this;
    }

    @Override
    public NbQuerier<T> whereExists(NbQuerier<?> querier) {
        // The sub query SQL is built at this point and captured as a string, so conditions added
        // to the sub querier after this call are not included.
        String subSql = buildConnect(querier);
        this.expression.add(QueryRuleEnum.EXISTS, () -> "(" + subSql + ")");
        return this;
    }

    @Override
    public NbQuerier<T> whereIn(String field, NbQuerier<?> querier) {
        String subSql = buildConnect(querier);
        // enableNull is true here, but the value is a non-null segment wrapping the sub query in
        // parentheses, so the null check in where passes.
        return this.where(field, QueryRuleEnum.IN, (ISqlSegment) () -> "(" + subSql + ")", true);
    }

    @Override
    public NbQuerier<T> whereNotIn(String field, NbQuerier<?> querier) {
        String subSql = buildConnect(querier);
        return this.where(field, QueryRuleEnum.NOT_IN, (ISqlSegment) () -> "(" + subSql + ")", true);
    }

    /**
     * 获取列名
     *
     * @param function     lambda 查询对象
     * @param isCompletion 是否补全前缀
     * @return 列名, 表中无此属性时为下划线名
     */
    @Override
    public <G, K> String getFieldName(SFunction<G, K> function, boolean isCompletion) {
        SerializedLambda lambda = LambdaUtils.resolve(function);
        Class<?> implClass = lambda.getImplClass();
        if (resultClass != null && implClass.isAssignableFrom(resultClass)) {
            implClass = resultClass;
        }
        ClassNbTable table = this.queryBuilder.parseTableInfo(implClass);
        String alias = this.tableAliasMap.get(table.getTableName());
        // Only a "get" prefix is stripped. getUserName becomes UserName, is matched as userName
        // against the field property names, and falls back to user_name when no field matches.
        String field = StrUtil.removePrefix(lambda.getImplMethodName(), "get");
        ClassNbField nbField = CollUtil.findOne(table.getFields(), i -> StrUtil.lowerFirst(field).equals(i.getPropName()));
        String columnName = nbField == null ? StrUtil.toUnderlineCase(field) : nbField.getName();
        return isCompletion ? SqlUtils.withAlias(alias, columnName) : columnName;
    }

    @Override
    public NbQuerier<T> or() {
        // Inserts OR between the conditions already added and the next one; conditions added
        // without it are joined by whatever MergeSegments uses as the default.
        expression.add(SqlKeyword.OR);
        return this;
    }

    @Override
    public NbQuerier<T> setConnection(Connection connection) {
        this.connection = connection;
        return this;
    }

    @Override
    public NbQuerier<T> batch(INbExecuteBatch nbBatch) {
        this.batch = nbBatch;
        return this;
    }

    @Override
    public NbQuerier<T> not() {
        expression.add(SqlKeyword.NOT);
        return this;
    }


    @Override
    public NbQuerier<T> where(String sql) {
        expression.add(WrapperKeyword.APPLY, () -> sql);
        return this;
    }

    @Override
    public NbQuerier<T> whereQrs(JSONObject qrs) {
        if (qrs != null) {
            QueryExprParser.parseJsonObjectToCondition(this, qrs);
        }
        return this;

    }


    @Override
    public NbQuerier<T> where(String field, QueryRuleEnum ruleEnum, Object value, boolean enableNull) {
        Assert.isFalse(enableNull && value == null, "条件查询,字段:{}值不能为空", field);
        Assert.notEmpty(field, "查询条件字段不能为空");

        QueryItem queryItem = new QueryItem(field);
        return where(queryItem, ruleEnum, value, enableNull);
    }

    @Override
    public NbQuerier<T> where(IQueryItem iQueryItem, QueryRuleEnum ruleEnum, Object value, boolean enableNull) {

        INbQueryType type = null;
        if (iQueryItem instanceof QueryItem) {
            QueryItem queryItem = (QueryItem) iQueryItem;
            QueryField queryField = BuildUtils.findOne(queryFields, queryItem, queryInfo.getTableName(), tableAliasMap);
            Assert.notNull(queryField, "不存在字段:{}", queryItem.getName());
            if (StrUtil.isNotBlank(queryField.getWhereRedirect())) {
                queryItem.setSub(true);
                queryItem.setSql(queryField.getWhereRedirect());
            } else if (StrUtil.isNotBlank(queryField.getRedirect())) {
                queryItem.setName(queryField.getRedirect());
                // This goes back through where(String, ...), which builds a new QueryItem, so the
                // redirect target must itself be a known field.
                return where(queryItem.getExpr(), ruleEnum, value, enableNull);
            }
            queryItem.setTableAlias(tableAliasMap.get(queryField.getTableName()));
            type = queryField.getType();

            // Enum values are converted only for class-based query info. For MAP_ENUM_LIST the
            // value must be a Collection, because it is cast before conversion.
            if (type == NbQueryType.MAP_ENUM_LIST && this.getQueryInfo().isClass()) {
                //处理枚举值
                value = NbEnumUtils.getEnumListNewValue(queryInfo.getFields(), (Collection<?>) value, queryItem.getName());
            } else if (type == NbQueryType.MAP_ENUM && this.getQueryInfo().isClass()) {
                //处理枚举值
                value = NbEnumUtils.getEnumNewValue(queryInfo.getFields(), value, queryItem.getName());
            }
        } else if (iQueryItem instanceof JsonPropQueryItem) {
            JsonPropQueryItem jsonPropQueryItem = (JsonPropQueryItem) iQueryItem;
            type = jsonPropQueryItem.getQueryType();
        } else {
            throw new NbSQLMessageException("不支持该类型");
        }
        String name = iQueryItem.getExpr();
        // The field's query type decides the SQL form of the condition and how the value is bound.
        type.setWhereCondition(this, expression, ruleEnum, name, value);
        return this;
    }


    /**
     * A null value and a blank CharSequence count as no value. Any other object counts, so "  "
     * gives false while 0 and an empty list give true.
     */
    private boolean hasValue(Object value) {

        if (value == null) {
            return false;
        }
        return !(value instanceof CharSequence) || !StrUtil.isBlank((CharSequence) value);
    }

    @Override
    public <F> List<F> column(String field) {
        // The camel-case name is converted first, so "userName" selects user_name. It also
        // replaces any select list set earlier through field.
        field = StrUtil.toUnderlineCase(field);
        this.field(field);
        List<F> list = new ArrayList<>();
        List<LinkedHashMap<String, Object>> linkedHashMaps = selectMap();
        if (CollUtil.isEmpty(linkedHashMaps)) {
            return list;
        }
        // Every value of every row is flattened into one list in row order; if rows hold several
        // columns, all of them end up in the list. Null rows are skipped, and an empty result
        // gives an empty list.
        for (LinkedHashMap<String, Object> map : linkedHashMaps) {
            if (map == null) {
                continue;
            }
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                list.add((F) entry.getValue());
            }
        }

        return list;
    }

    @Override
    public NbQuerier<T> page(int pageNo, int pageSize) {
        // Only stores the page number and size on the query info; the sql builder decides how
        // paging appears in the SQL.
        queryInfo.setPageInfo(new PageInfo(pageNo, pageSize));
        return this;
    }

    @Override
    public NbQuerier<T> limit(int offset, int length) {
        // How offset and length are written is left entirely to the dialect, which receives this
        // querier.
        dialectWare.limit(this, offset, length);
        return this;
    }

    @Override
    public NbQuerier<T> last(String last) {
        // With isNullToEmpty set, a null lastSql counts as empty. The first last("limit 5") gives
        // " limit 5", and each later call appends another space and fragment.
        lastSql = StrUtil.concat(true, lastSql, " ", last);
        return this;
    }

    @Override
    public NbQuerier<T> union(NbQuerier<T> querier) {

        throw new NbSQLMessageException("union 方法待实现");
    }

    @Override
    public NbQuerier<T> unionAll(NbQuerier<T> querier) {
        // The list is created on the first call and stored on the query info. The queriers are
        // kept as objects, and their SQL is built later by the sql builder.
        List<NbQuerier<?>> unionAllQueries = this.getQueryInfo().getUnionAllQueries();
        if (unionAllQueries == null) {
            unionAllQueries = new ArrayList<>();
            this.queryInfo.setUnionAllQueries(unionAllQueries);
        }
        unionAllQueries.add(querier);
        return this;
    }

    @Override
    public NbQuerier<T> where(T t) {
        Assert.notNull(resultClass, "tableClazz 不存在");
        Map<String, Object> map = beanToMap(t);
        if (MapUtil.isNotEmpty(map)) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (entry.getValue() != null) {
                    where(entry.getKey(), entry.getValue());
                }
            }
        }
        return this;
    }


    @Override
    public NbQuerier<T> having(String sqlHaving) {
        expression.add(SqlKeyword.HAVING, () -> sqlHaving);
        return this;
    }


    @Override
    public NbQuerier<T> leftJoin(Class<?> clazz, String alias, String on) {
        NbQueryInfo join = getJoinQueryInfo(clazz, alias);
        return leftJoin(join, on);
    }

    @Override
    public <F, E> NbQuerier<T> leftJoin(Class<F> clazz, String alias, SFunction<F, E> tableAField, SFunction<T, E> tableBField) {
        NbQueryInfo join = getJoinQueryInfo(clazz, alias);
        String tableAFieldName = getFieldName(tableAField);
        String tableBFieldName = getFieldName(tableBField);
        return leftJoin(join, tableAFieldName + '=' + tableBFieldName);
    }


    @Override
    public NbQuerier<T> leftJoin(Class<?> clazz, String alias) {
        NbQueryInfo join = getJoinQueryInfo(clazz, alias);
        return leftJoin(join, parseJoinOn(alias, join));
    }

    @Override
    public NbQuerier<T> leftJoin(NbQuerier<?> querier, String alias) {

        Assert.isTrue(querier.getQueryInfo().isClass(), "只支持class 类型自动连表");
        ClassNbTable table = (ClassNbTable) querier.getQueryInfo().getTable();
        NbQueryInfo join = getJoinQueryInfo(table.getTableClass(), alias);
        return leftJoin(join, parseJoinOn(alias, join));
    }

    /**
     * Builds the join's query info and registers its alias. The alias must not be in use already
     * in this querier, or the assertion fails.
     */
    private NbQueryInfo getJoinQueryInfo(Class<?> clazz, String alias) {
        NbQueryInfo join = queryBuilder.buildQueryInfo(clazz, alias);
        // 主表无别名时以表名为别名, 以免其字段与连表的同名字段歧义
        if (StrUtil.isBlank(queryInfo.getAlias())) {
            alias(queryInfo.getTableName());
        }
        Assert.isFalse(tableAliasMap.containsValue(alias), "该查询构造器中已存在别名:{},class:{}", alias, clazz);
        tableAliasMap.put(join.getTableName(), alias);
        return join;
    }

    /**
     * Works out a join condition from foreign keys, in this order. First, the main table's FK
     * pointing to the joined table, giving joined.pk = main.fk. Second, the joined table's FK
     * pointing to the main table, giving joined.fk = main.pk. Third, the same two checks against
     * each table already joined. If none match, it fails.
     */
    private String parseJoinOn(String alias, NbQueryInfo join) {
        String on = parseJoinOn(alias, join, queryInfo);
        // The loop stops at the first non-blank result, so the main table wins over joins, and
        // earlier joins win over later ones.
        for (int i = 0; StrUtil.isBlank(on) && i < joins.size(); i++) {
            on = parseJoinOn(alias, join, joins.get(i).getQueryInfo());
        }
        Assert.notBlank(on, "表单{},未找到关联表单:{}的外键字段", queryInfo.getTableName(), join.getTableName());
        return on;
    }

    /**
     * First looks for a field in master flagged as a foreign key whose join table is the joined
     * table. For orders with customer_id pointing at customer joined as c, this gives c's primary
     * key = orders' customer_id, each side qualified by its alias. Otherwise the same search runs
     * the other way, and null means neither direction matched.
     */
    private String parseJoinOn(String alias, NbQueryInfo join, NbQueryInfo master) {
        INbField one = CollUtil.findOne(master.getFields(), i -> i.isFk() && i.getJoinTable() != null
                && StrUtil.equals(i.getJoinTable().getTableName(), join.getTableName()));
        if (one != null) {
            return StrUtil.format("{}={}", SqlUtils.withAlias(alias, join.getPkName()),
                    SqlUtils.withAlias(master.getAlias(), one.getName()));
        }
        one = CollUtil.findOne(join.getFields(), i -> i.getFieldType() == NbFieldType.FK
                && i.getJoinTable().getTableName().equals(master.getTableName()));
        return one == null ? null : StrUtil.format("{}={}", SqlUtils.withAlias(alias, one.getName()),
                SqlUtils.withAlias(master.getAlias(), master.getPkName()));
    }

    @Override
    public NbQuerier<T> leftJoin(NbQueryInfo queryInfo, String on, boolean lateral) {
        joins.add(new JoinTableRule(queryInfo, JoinType.LEFT_JOIN, on, lateral));
        tableAliasMap.put(queryInfo.getTableName(), queryInfo.getAlias());
        if (queryInfo.isSub()) {
            queryFields.puts(queryInfo.getQueryFields());
        } else {
            List<QueryField> fields = queryInfo.getFields()
                    .stream()
                    .map(i -> new QueryField(i.getQueryType(), i.getName(), queryInfo.getTableName(), null, i.getRedirect()))
                    .collect(Collectors.toList());
            this.queryFields.puts(fields);
        }
        return this;

    }

    @Override
    public NbQuerier<T> leftJoin(NbQuerier<?> querier, String alias, String on, boolean lateral) {
        String sql = buildConnect(querier);
        NbQueryInfo info = queryBuilder.buildQueryInfo(querier, alias);
        info.setSql(sql);
        info.setAlias(alias);
        info.setQueryType(QueryType.SUB);

        // The virtual table name is formatted from the alias, so each sub query alias gets a
        // distinct name that can sit in tableAliasMap next to real tables.
        String virtualTableName = String.format(NbQuerierCons.SUB_SQL, alias);
        info.setQueryFields(new QueryFields(querier.getQueryFields().fields()
                .stream()
                // 所在表已有别名(如与主表同表)时, 字段归虚拟表, 以免与该表的字段混淆
                .map(i -> new QueryField(i.getType(), i.getName(), tableAliasMap.containsKey(i.getTableName()) ? virtualTableName : i.getTableName(), virtualTableName, null))
                .collect(Collectors.toList())));
        tableAliasMap.put(virtualTableName, alias);
        // Tables used by the sub query that are not yet known to this querier get the sub query's
        // alias. A condition on such a table's column is then written against the sub query
        // instead of a table missing from the outer FROM.
        Set<String> tableSet = querier.getQueryFields().fields().stream().map(QueryField::getTableName).collect(Collectors.toSet());
        for (String s : tableSet) {
            // 已有别名的表保留原别名
            if (!tableAliasMap.containsKey(s)) tableAliasMap.put(s, alias);
        }

        NbQueryInfo subQueryInfo = querier.getQueryInfo();
        // The virtual table reuses the sub query's main table name and primary key and has no
        // fields of its own.
        VirtualTable virtualTable = new VirtualTable(virtualTableName, subQueryInfo.getTableName(), subQueryInfo.getPk(), ListUtil.empty());
        info.setVirtualTable(virtualTable);
        return leftJoin(info, on, lateral);
    }


    @Override
    public NbQuerier<T> addRowNum(String alias, String orderBy, String partitionBy) {
        return this;
    }

    @Override
    public NbQuerier<T> field(String fieldStr) {
        queryInfo.setSetField(fieldStr);
        return this;
    }

    @Override
    public NbQuerier<T> order(NbOrderType sort, @Nullable NullsPosition nullsPosition, String... fields) {
        if (ArrayUtil.isEmpty(fields)) {
            return this;
        }
        for (String field : fields) {
            QueryItem queryItem = getColumnItem(field, true);
            INbQueryType type = queryItem.getQueryField().getType();
            Assert.isTrue(type.orderAble(), "字段:{},类型:{},暂时不支持排序", field, type.getTitle());
            ArrayList<ISqlSegment> list = ListUtil.toList(SqlKeyword.ORDER_BY, queryItem, sort.getKeyword());
            if (nullsPosition != null) {
                list.add(SqlKeyword.NULLS);
                list.add(nullsPosition);
            }
            expression.add(list.toArray(new ISqlSegment[0]));
        }
        return this;
    }


    @Override
    public <F> List<F> select(Class<F> clazz) {
        Assert.isTrue(clazz != null, "clazz 为空，请使用selectMap方法");
        List<LinkedHashMap<String, Object>> linkedHashMaps = selectMap();
        return linkedHashMaps.stream().map(map -> mapToBean(map, clazz)).collect(Collectors.toList());
    }


    @Override
    public T mapToBean(Map<String, Object> map) {
        Assert.notNull(resultClass, "查询对象结果的class不能为空");
        return mapToBean(map, resultClass);
    }

    /**
     * A null map gives null. The map's keys are first remapped in place by mapFieldAlias. Custom
     * entities are built by CustomEntityBuilder. Other classes need a no-argument constructor and
     * are filled by BeanUtil with camel-case conversion and errors ignored, so user_name fills
     * userName and a value that cannot be converted is skipped.
     */
    private <F> F mapToBean(Map<String, Object> map, Class<F> clazz) {
        F instance = null;
        if (map == null) {
            return null;
        }
        //映射字段
        mapFieldAlias(map, false);

        boolean isCustomEntity = BaseCustomEntity.class.isAssignableFrom(clazz);
        try {
            if (isCustomEntity) {
                instance = CustomEntityBuilder.newInstance(clazz, map);
            } else {
                instance = clazz.getDeclaredConstructor().newInstance();
                instance = BeanUtil.fillBeanWithMap(map, instance, true, true);
            }
            return instance;
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            log.error("反射对象失败:", e);
            throw new NbSQLMessageException("class:{}反射查询对象出现错误", clazz.getSimpleName());
        }
    }

    @Override
    public List<LinkedHashMap<String, Object>> selectMap() {
        INbExecutor executor = newExecutor();
        Assert.notNull(executor, "该构造器不能查询");
        String sql = buildQuerySql();
        List<LinkedHashMap<String, Object>> resultList = executor.doQuery(getDsName(), sql, getParams(), ResultType.LIST);
        if (CollUtil.isNotEmpty(resultList)) {
            resultConsumer.doMapList(resultList);
        }
        return resultList;
    }

    @Override
    public String buildFuncSql(String funcName) {
        return sqlBuilder.buildFuncSql(this, funcName, false);
    }

    @Override
    public String buildQuerySql() {
        return sqlBuilder.buildQuerySql(this);
    }

    @Override
    public List<T> select() {
        List<T> list = select(resultClass);
        if (CollUtil.isNotEmpty(list)) {
            resultConsumer.doBeanList(list);
        }
        return list;
    }


    @Override
    public int update(boolean isDelete) {
        INbExecutor executor = newExecutor();
        Assert.notNull(updateData, "没有更新数据");
        Map<String, Object> value = new HashMap<>();
        updateData.getUpdateDataMap().forEach((k, v) -> value.put(k.getName(), v));
        if (!isDelete) {
            interceptorChain.doBeforeUpdate(getQueryInfo(), ListUtil.toList(value));
            value.forEach(this::set);
        }
        String sql = sqlBuilder.buildUpdateSql(this, updateData);
        return executeUpdate(sql, executor);


    }

    @Override
    public int delete() {

        // A soft delete clears any pending update values and writes the current time into the
        // delete field. For example, set("name", x) followed by delete() updates only the delete
        // field.
        if (queryInfo.isSoftDelete()) {
            UpdateData ud = safeGetUpdateData();
            ud.clear();
            ud.put(queryInfo.getDeleteField(), LocalDateTime.now());
            return update(true);
        }
        String sql = sqlBuilder.buildDeleteSql(this);
        // 批量中的删除不关闭批量的事务, 由 finish 提交
        return newExecutor().doUpdate(getDsName(), sql, getParams(), batch == null);
    }


    /**
     * Each call creates a new executor. The transaction comes from the batch if set, else from a
     * connection borrowed from the transaction set by setTx, else from the stored connection, else
     * from a new transaction made by the configuration.
     */
    public INbExecutor newExecutor() {
        INbTransaction executeTx = null;

        if (batch != null) {
            executeTx = batch.getTx(configuration);
        } else if (tx != null) {
            // setTx 传入的事务属于调用方: 只借用它的连接, 提交、回滚与关闭由调用方负责
            try {
                executeTx = configuration.newTx(tx.getConnection(getDsName()));
            } catch (SQLException e) {
                throw new NbSQLExecuteException(e);
            }
        } else {
            executeTx = connection == null ? configuration.newTx() : configuration
                    .newTx(connection);
        }
        return configuration.newNbExecutor(executeTx);
    }


    @Override
    public NbQuerier<T> set(String field, Object value) {
        String tableName = this.queryInfo.getTableName();
        String columnName = StrUtil.toUnderlineCase(field);
        INbField baseNbField = queryInfo.findField(columnName);


        if (baseNbField == null) {
            return this;
        }
        Assert.notNull(baseNbField, "无法更新字段:{},原因:表:{},不存在该字段", columnName, tableName);
        safeGetUpdateData().put(baseNbField, value);
        return this;
    }

    @Override
    @Nullable
    public QueryField findQueryField(String name, String table) {
        return this.queryFields.find(name, table);
    }

    @Override
    @Nullable
    public QueryField findQueryField(String name) {
        Collection<QueryField> fields = this.queryFields.findByName(name);
        if (CollUtil.isNotEmpty(fields)) {
            return fields.stream().iterator().next();
        }
        return null;
    }


    @Override
    public int save(Map<String, Object> data) {
        if (MapUtil.isEmpty(data)) {
            return 0;
        }
        interceptorChain.doBeforeSave(queryInfo, ListUtil.toList(data));
        String sql = sqlBuilder.buildSaveSql(this, new UnderlineCaseMap(data));
        INbExecutor executor = newExecutor();
        return executeUpdate(sql, executor);
    }

    /**
     * The batch is passed with the SQL, and getParams is read after the SQL has been built.
     */
    private int executeUpdate(String sql, INbExecutor executor) {
        return executor.doUpdate(new DoUpdateOptions().setDsName(getDsName())
                .setSql(sql).setBatch(batch)
                .setParams(getParams()));
    }


    @Override
    public int saveBatchMap(List<Map<String, Object>> dataList) {
        if (CollUtil.isEmpty(dataList)) {
            return 0;
        }
        interceptorChain.doBeforeSave(queryInfo, dataList);
        INbExecutor executor = newExecutor();

        return executor.insertBatch(this, dataList, getParams());
    }

    @Override
    public <F> F func(String funcName, ResultType type, boolean limit) {
        String sql = sqlBuilder.buildFuncSql(this, funcName, limit);
        INbExecutor executor = newExecutor();

        return executor.doQuery(getDsName(), sql, getParams(), type);
    }

    @Override
    public int count(boolean limit) {
        String countSql = "count(*)";
        // 受限的count统计受限查询的行数, 也用子查询
        boolean limited = limit && (queryInfo.getPageInfo() != null || StrUtil.isNotBlank(lastSql));
        if (expression.getGroupBy().isEmpty() && expression.getOrderBy().isEmpty() && !limited) {
            return func(countSql, ResultType.INT, limit);
        } else {
            String innerSql = sqlBuilder.buildQuerySql(this, "1", limit);
            String buildSql = StrUtil.format("SELECT {} FROM ({}) tc", countSql, innerSql);
            INbExecutor executor = newExecutor();

            return executor.doQuery(getDsName(), buildSql, getParams(), ResultType.INT);
        }
    }

    @Override
    public NbQuerier<T> conditionCount(ILaterQuerier laterQuerier, String alias, boolean coalesce) {
        ISqlSegment sqlSegment = BuildInFunc.count(() -> laterQuerier.getSqlSegment(this));
        if (coalesce) {
            sqlSegment = BuildInFunc.coalesce(this, sqlSegment, QueryValParam.intVal(0));
        }
        this.addConditionAgg(sqlSegment, alias);
        return this;
    }

    @Override
    public NbQuerier<T> addConditionAgg(ISqlSegment sqlSegment, String alias) {
        safeGetConditionAggList().add(new ConditionAgg(sqlSegment, alias));
        return this;
    }

    @Override
    public double sum(String field) {
        // The field is looked up once (it must exist) and summed as its column with the table alias
        // or redirect resolved for it.
        QueryItem queryItem = getColumnItem(field, false);
        return func(StrUtil.format("sum({})", queryItem.getExpr()), ResultType.DOUBLE, false);
    }

    @Override
    public boolean exist() {
        // limit 1 经方言放入 lastSql(在 FOR UPDATE 之前), sql 建好后还原
        String last = lastSql;
        limit(0, 1);
        String sql = sqlBuilder.buildQuerySql(this, "1", false);
        lastSql = last;
        INbExecutor executor = newExecutor();
        List<?> list = executor.doQuery(getDsName(), sql, getParams(), ResultType.LIST);
        // A null or empty result means no matching row.
        return CollUtil.isNotEmpty(list);
    }

    @Override
    public List<LinkedHashMap<String, Object>> selectMapList() {
        interceptorChain.doQueryBefore(this.getQueryInfo());
        INbExecutor executor = newExecutor();
        return executor.doQuery(getDsName(), buildQuerySql(), getParams(), ResultType.LIST);
    }

    @Override
    public boolean hasWhere() {
        return CollUtil.isNotEmpty(expression.getNormal());
    }

    @Override
    public NbQuerier<T> alias(String alias) {
        tableAliasMap.put(queryInfo.getTableName(), alias);
        queryInfo.setAlias(alias);
        return this;
    }


    @Override
    public String buildConnect(NbQuerier<?> querier) {
        String sql = querier.buildQuerySql();
        return connectParam(querier, sql);
    }

    @Override
    public String connectParam(NbQuerier<?> querier, String sql) {
        List<QueryValParam> params = querier.getParams();
        if (CollUtil.isNotEmpty(params)) {
            // 一次替换全部占位符, 换成本查询器的参数
            sql = ReUtil.replaceAll(sql, NbQuerierCons.SQL_PARAM_PATTERN, m -> this.formatVariable(params.get(Integer.parseInt(m.group(1)))));
        }
        return sql;
    }

    @Override
    public NbQuerier<T> withMany(String fieldName, NbQuerier<?> querier) {
        Assert.isTrue(config.getDbType() == DbType.POSTGRE_SQL || config.getDbType() == DbType.PG_NG, "目前只支持postgresql");
        if (querier != null) {

            String subSql = buildConnect(querier);

            String sql = StrUtil.format("(select json_agg(tem) from ({}) tem) as {}", subSql, fieldName);

            additionField(sql);
        }
        return this;
    }

    @Override
    public NbQuerier<T> withOne(String fieldName, NbQuerier<?> querier) {
        Assert.isTrue(config.getDbType() == DbType.POSTGRE_SQL || config.getDbType() == DbType.PG_NG, "目前只支持postgresql");

        if (querier != null) {
            String subSql = buildConnect(querier);
            QueryItem queryItem = new QueryItem(fieldName);
            String sql = StrUtil.format("(select row_to_json(tem) from ({}) tem) as {}", subSql, queryItem.getName());
            additionField(sql);
        }
        return this;
    }

    @Override
    public NbQuerier<T> withManyCount(String fieldName, NbQuerier<?> querier) {
        switch (config.getDbType()) {
            case MYSQL:
            case POSTGRE_SQL:
                if (querier != null) {
                    querier.field("1");
                    String subSql = buildConnect(querier);

                    String sql = StrUtil.format("(select count(1) from ({}) t) as {}", subSql, StrUtil.toUnderlineCase(fieldName));
                    additionField(sql);
                }
                break;
            default:
                throw new NbSQLException("暂不支持withManyCount方法");
        }
        return this;
    }


    /**
     * 设置sql 分组
     *
     * @param columns 分组字段
     * @return this
     */
    @Override
    public NbQuerier<T> group(String... columns) {
        if (ArrayUtil.isEmpty(columns)) {
            return this;
        }
        List<ISqlSegment> segments = new ArrayList<>();
        segments.add(SqlKeyword.GROUP_BY);
        for (String column : columns) {
            segments.add(getColumnItem(column, false));

        }
        expression.add(segments.toArray(new ISqlSegment[0]));
        return this;
    }

    @Override
    public NbQuerier<T> autoOrder() {
        List<OrderInfo> orderInfos = queryInfo.getTable().getOrderInfos();
        //自动排序
        if (CollUtil.isNotEmpty(orderInfos)) {
            for (OrderInfo orderInfo : orderInfos) {
                String fieldName = orderInfo.getNbField().getName();
                String tableName = orderInfo.getNbField().getTableName();
                if (StrUtil.isNotBlank(tableName)) {
                    // When the field has a table name, it is qualified with that table's alias
                    // before going through order, which resolves it again.
                    fieldName = SqlUtils.withAlias(tableAliasMap.get(tableName), fieldName);
                }
                order(orderInfo.getOrderType(), fieldName);
            }

        } else {
            INbField orderField = CollUtil.findOne(this.getQueryInfo().getFields(), i -> i.getFieldType() == NbFieldType.ORDER);
            if (orderField != null) {
                order(NbOrderType.DESC, orderField.getName());
                return this;
            }
            IdType type = queryInfo.getPk().getType();
            if (type == IdType.AUTO || type == IdType.ASSIGN_ID) {
                desc(SqlUtils.withAlias(queryInfo.getAlias(), getPkName()));
            }
        }
        return this;
    }

    @Override
    public NbQuerier<T> updateExpr(String expr) {
        safeGetUpdateData().addExpr(expr);

        return this;
    }

    @Override
    public NbQuerier<T> updateExpr(String sql, Object... params) {
        QueryValParam[] queryValParam = new QueryValParam[params.length];
        for (int i = 0; i < params.length; i++) {
            Object param = params[i];
            if (param instanceof String) {
                queryValParam[i] = QueryValParam.stringVal((String) param);
            } else if (param instanceof Long) {
                queryValParam[i] = QueryValParam.longVal((Long) param);
            } else {
                throw new NbSQLMessageException("未处理设置该类型");
            }
        }
        return this.updateExpr(sql, queryValParam);
    }

    @Override
    public String parseSqlParam(String sql, QueryValParam... params) {
        if (params.length == 0) {
            return sql;
        }
        int length = sql.length();
        // Only a capacity estimate for the builder; the real length depends on what formatVariable
        // returns.
        StringBuilder builder = new StringBuilder(sql.length() + params.length * NbQuerierCons.SQL_PARAM_FORMAT.length());
        int preIndex = 0;
        for (QueryValParam param : params) {
            String paramStr = paramBuilder.formatVariable(param.getType(), param.getValue(), true);
            int index = sql.indexOf("?", preIndex);
            Assert.isTrue(index >= 0, "sql:{}占位符不够:{}", sql, params.length);
            builder.append(sql.subSequence(preIndex, index));
            builder.append(paramStr);
            preIndex = index + 1;
        }
        if (preIndex < length) {
            builder.append(sql.subSequence(preIndex, length));
        }

        return builder.toString();
    }


    @Override
    public NbQuerier<T> tableSchema(String schema) {
        queryInfo.setSchema(schema);
        return this;
    }

    @Override
    public String getDsName() {
        return getQueryInfo().getDs();
    }

    @Override
    public NbQuerier<T> lock() {
        lock = true;
        return this;
    }

    @Override
    public DbType getDbType() {
        return config.getDbType();
    }


    @Override
    public QueryField findField(String fieldName) {
        QueryField one = BuildUtils.findOne(queryFields, new QueryItem(fieldName), queryInfo.getTableName(), tableAliasMap);
        Assert.notNull(one, "表:{},不存在字段:{}", getTableName(), fieldName);
        return one;
    }

    /**
     * 是否判断排序字段
     */
    private QueryItem getColumnItem(String column, boolean isOrder) {
        // An order redirect returns the item at once, named by the redirect and without a table
        // alias. Otherwise a plain redirect renames the item, and the alias of the field's table
        // is set when that table has one. The resolved field is attached so that order can check
        // its type.
        QueryItem queryItem = new QueryItem(column);
        QueryField queryField = BuildUtils.findOne(queryFields, queryItem, queryInfo.getTableName(), tableAliasMap);
        Assert.notNull(queryField, "表单:{}操作字段:{}不存在", queryInfo.getTableName(), column);
        queryItem.setQueryField(queryField);
        String orderRedirect = queryField.getOrderRedirect();
        //优先匹配排序
        if (isOrder && StrUtil.isNotBlank(orderRedirect)) {
            queryItem.setName(orderRedirect);
            return queryItem;
        }
        if (StrUtil.isNotBlank(queryField.getRedirect())) {
            queryItem.setName(queryField.getRedirect());
        }

        String tableName = queryField.getTableName();
        if (StrUtil.isNotBlank(tableName) && tableAliasMap.containsKey(tableName)) {
            queryItem.setTableAlias(tableAliasMap.get(tableName));
        }
        return queryItem;
    }


    @Override
    public NbQuerier<T> additionFields(List<String> fields) {
        List<String> additionFields = getOrCreateAdditionFields();
        additionFields.addAll(fields);
        return this;
    }

    /**
     * Creates the list on first use and stores it on the query info, so later calls add to the
     * same list.
     */
    private List<String> getOrCreateAdditionFields() {
        List<String> additionFields = queryInfo.getAdditionFields();
        if (additionFields == null) {
            additionFields = new ArrayList<>();
            queryInfo.setAdditionFields(additionFields);
        }
        return additionFields;
    }

    @Override
    public NbQuerier<T> additionField(String field) {
        List<String> additionFields = getOrCreateAdditionFields();
        if (!additionFields.contains(field)) {
            additionFields.add(field);
        }
        return this;
    }

    /**
     * selectOne(true) fails when more than one row comes back; no row gives null before the class
     * is checked.
     */
    public <F> F find(Class<F> clazz) {
        LinkedHashMap<String, Object> map = selectOne(true);
        if (map == null) {
            return null;
        }
        Assert.notNull(clazz, "find 方法class不能为空");
        return mapToBean(map, clazz);
    }


    @Override
    public T find() {
        T t = find(resultClass);
        List<Consumer<T>> consumers = resultConsumer.getDoAfterForItemConsumers();
        if (t != null && CollUtil.isNotEmpty(consumers)) {
            for (Consumer<T> consumer : consumers) {
                consumer.accept(t);
            }
        }
        return t;
    }

    /***
     * 执行查询返回 Map<String, Object>
     * @param assertOne 查询结果是否超过一个
     * @return LinkedHashMap<String, Object>
     */
    @Override
    public LinkedHashMap<String, Object> selectOne(boolean assertOne) {
        // The whole result is fetched before the size check, and the first row is returned.
        List<LinkedHashMap<String, Object>> maps = selectMap();
        if (assertOne) {
            Assert.isTrue(maps.size() <= 1, "查询结果超过一个");
        }
        LinkedHashMap<String, Object> map = null;
        // selectMap 已对每行执行过结果回调
        if (CollUtil.isNotEmpty(maps)) {
            map = maps.get(0);
        }
        return map;
    }

    @Override
    public NbQuerier<T> doAfterForMapList(Consumer<List<LinkedHashMap<String, Object>>> doAfter) {
        resultConsumer.doAfterForMapList(doAfter);
        return this;
    }


    @Override
    public NbQuerier<T> doAfterForItem(Consumer<T> doAfterForItem) {
        resultConsumer.doAfterForItem(doAfterForItem);
        return this;
    }

    @Override
    public NbQuerier<T> doAfterForItemMap(Consumer<LinkedHashMap<String, Object>> doAfterForItemMap) {
        resultConsumer.doAfterForItemMap(doAfterForItemMap);
        return this;
    }

    @Override
    public NbQuerier<T> doAfterForList(Consumer<List<T>> doAfter) {
        resultConsumer.doAfterForList(doAfter);
        return this;
    }

    @Override
    public String getSqlSegment() {
        String sql = expression.getSqlSegment();
        if (StrUtil.isNotBlank(this.lastSql)) {
            sql += this.lastSql;
        }
        if (lock) {
            sql += " FOR UPDATE";
        }
        return sql;
    }

    @Override
    public Map<String, Object> beanToMap(T bean) {
        Map<String, Object> map = BeanUtil.beanToMap(bean, true, false);
        if (queryInfo.isClass()) {
            mapFieldAlias(map, true);
            //删除多余字段
            Set<String> keys = map.keySet();
            List<String> removes = new ArrayList<>();
            for (String key : keys) {
                if (findQueryField(key) == null) {
                    removes.add(key);
                }
            }
            if (CollUtil.isNotEmpty(removes)) {
                removes.forEach(map::remove);
            }
        }
        return map;
    }
    
    public INbSqlBuilder getSqlBuilder() {
        return sqlBuilder;
    }
    
    public INbQueryBuilder getQueryBuilder() {
        return queryBuilder;
    }
    
    public NbQuerierProperties getConfig() {
        return config;
    }
    
    public NbInterceptorRegistry getInterceptorChain() {
        return interceptorChain;
    }
    
    public IDialectWare getDialectWare() {
        return dialectWare;
    }
    
    public NbQuerierConfiguration getConfiguration() {
        return configuration;
    }
    
    @Override
    public NbQueryInfo getQueryInfo() {
        return queryInfo;
    }
    
    public INbExecuteBatch getBatch() {
        return batch;
    }
    
    @Override
    public Class<T> getResultClass() {
        return resultClass;
    }
    
    @Override
    public List<JoinTableRule> getJoins() {
        return joins;
    }
    
    @Override
    public List<ConditionAgg> getConditionAggList() {
        return conditionAggList;
    }
    
    @Override
    public QueryFields getQueryFields() {
        return queryFields;
    }
    
    public ParamBuilder getParamBuilder() {
        return paramBuilder;
    }
    
    @Override
    public MergeSegments getExpression() {
        return expression;
    }
    
    public String getLastSql() {
        return lastSql;
    }
    
    public Connection getConnection() {
        return connection;
    }
    
    public INbTransaction getTx() {
        return tx;
    }
    
    public ResultConsumer<T> getResultConsumer() {
        return resultConsumer;
    }
    
    @Override
    public BiMap<String, String> getTableAliasMap() {
        return tableAliasMap;
    }
    
    public UpdateData getUpdateData() {
        return updateData;
    }
    
    public DefaultNbQuerier<T> setBatch(final INbExecuteBatch batch) {
        this.batch = batch;
        return this;
    }
    
    @Override
    public DefaultNbQuerier<T> setResultClass(final Class<T> resultClass) {
        this.resultClass = resultClass;
        return this;
    }
    
    public DefaultNbQuerier<T> setConditionAggList(final List<ConditionAgg> conditionAggList) {
        this.conditionAggList = conditionAggList;
        return this;
    }
    
    /**
     * Replacing this after setQueryInfo or a join discards the fields they registered.
     */
    public DefaultNbQuerier<T> setQueryFields(final QueryFields queryFields) {
        this.queryFields = queryFields;
        return this;
    }
    
    public DefaultNbQuerier<T> setParamBuilder(final ParamBuilder paramBuilder) {
        this.paramBuilder = paramBuilder;
        return this;
    }
    
    public DefaultNbQuerier<T> setExpression(final MergeSegments expression) {
        this.expression = expression;
        return this;
    }
    
    public DefaultNbQuerier<T> setLastSql(final String lastSql) {
        this.lastSql = lastSql;
        return this;
    }
    
    @Override
    public DefaultNbQuerier<T> setTx(final INbTransaction tx) {
        this.tx = tx;
        return this;
    }
    
    public DefaultNbQuerier<T> setResultConsumer(final ResultConsumer<T> resultConsumer) {
        this.resultConsumer = resultConsumer;
        return this;
    }
    
    /**
     * Replacing this map discards every alias registered so far, including those of joins.
     */
    public DefaultNbQuerier<T> setTableAliasMap(final BiMap<String, String> tableAliasMap) {
        this.tableAliasMap = tableAliasMap;
        return this;
    }
    
    public DefaultNbQuerier<T> setUpdateData(final UpdateData updateData) {
        this.updateData = updateData;
        return this;
    }
    
    /**
     * 格式化后返回完整参数占位符
     */
    public String formatVariable(final NbQueryType type, final Object value) {
        return getParamBuilder().formatVariable(type, value);
    }
    
    /**
     * 格式化后返回完整参数占位符
     */
    @Override
    public String formatVariable(final INbQueryType type, final Object value, final boolean update) {
        return getParamBuilder().formatVariable(type, value, update);
    }
    
    /**
     * 格式化后返回完整参数占位符
     *
     * @param param param
     * @return String
     */
    @Override
    public String formatVariable(final QueryValParam param) {
        return getParamBuilder().formatVariable(param);
    }
    
    @Override
    public String formatVariable(final INbQueryType type, final Object value, final boolean update, final boolean toArray) {
        return getParamBuilder().formatVariable(type, value, update, toArray);
    }
    
    
    @Override
    public LinkedList<QueryValParam> getParams() {
        return getParamBuilder().getParams();
    }
    
    /**
     * The counter the ParamBuilder uses for numbering placeholders.
     */
    public AtomicInteger getParamIndex() {
        return getParamBuilder().getParamIndex();
    }
}
