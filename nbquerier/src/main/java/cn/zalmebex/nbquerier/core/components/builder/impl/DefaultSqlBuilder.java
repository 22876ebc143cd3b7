/*
 * Turns an NbQuerier's table metadata and accumulated conditions into SQL text for SELECT, DELETE,
 * single-row and multi-row INSERT, UPDATE and function-call statements. Each statement method
 * writes its own head and FROM or table clause. SELECT, DELETE and UPDATE then pass through
 * appendWhere, which turns paging into a limit, groups top-level OR conditions, adds data-scope
 * and logical-delete conditions to the querier, and appends the querier's where segment. Flags on
 * the query info (page built, data scope built, delete built) keep those additions from being
 * applied twice when several statements are built from one querier. Values are formatted by the
 * querier, and column names are quoted by the dialect.
 */
package cn.zalmebex.nbquerier.core.components.builder.impl;

import cn.zalmebex.nbquerier.core.components.builder.INbFieldBuilder;
import cn.zalmebex.nbquerier.core.components.builder.INbSqlBuilder;
import cn.zalmebex.nbquerier.core.components.dialect.IDialectWare;
import cn.zalmebex.nbquerier.core.metedata.NbQueryInfo;
import cn.zalmebex.nbquerier.core.metedata.PageInfo;
import cn.zalmebex.nbquerier.core.metedata.QueryField;
import cn.zalmebex.nbquerier.core.metedata.inter.INbField;
import cn.zalmebex.nbquerier.core.metedata.querier.UpdateData;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;
import cn.zalmebex.nbquerier.enums.QueryType;
import cn.zalmebex.nbquerier.enums.SqlKeyword;
import cn.zalmebex.nbquerier.enums.perm.PermType;
import cn.zalmebex.nbquerier.exceptions.NbSQLMessageException;
import cn.zalmebex.nbquerier.toolkit.SqlUtils;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see INbSqlBuilder 默认实现
 */
public class DefaultSqlBuilder implements INbSqlBuilder {

    private static final Logger log = LoggerFactory.getLogger(DefaultSqlBuilder.class);
    /**
     * Supplies the default SELECT list when buildQuerySql is given a blank field.
     */
    private final INbFieldBuilder fieldBuilder;
    /**
     * Quotes column names in INSERT column lists and UPDATE assignments.
     */
    private final IDialectWare dialectWare;

    public DefaultSqlBuilder(IDialectWare dialectWare, INbFieldBuilder fieldBuilder) {
        this.fieldBuilder = fieldBuilder;
        this.dialectWare = dialectWare;
    }

    /**
     * 构建delete语句
     *
     * @param querier querier
     * @return  构建出来的sql
     */
    @Override
    public String buildDeleteSql(NbQuerier<?> querier) {
        // The check runs before appendWhere adds data-scope and logical-delete conditions, so
        // conditions added later in this call do not count toward it.
        Assert.isTrue(querier.hasWhere(), "该删除语句没有条件");
        NbQueryInfo queryInfo = querier.getQueryInfo();
        StringBuilder builder = new StringBuilder();
        // 添加"DELETE"
        builder.append("DELETE");
        builder.append(" ");
        // 添加"FROM"
        builder.append("FROM");
        builder.append(" ");
        // 添加form语句
        builder.append(buildFormSql(queryInfo));
        // page is true here, so a PageInfo that has not been built yet is turned into a limit on
        // the delete.
        appendWhere(querier, queryInfo, builder, true);
        return builder.toString();
    }

    @Override
    public <T> String buildQuerySql(NbQuerier<T> querier, String field, boolean page) {
        // A blank field falls back to the field builder's list; buildFuncSql passes a function
        // expression or "*" here instead.
        NbQueryInfo queryInfo = querier.getQueryInfo();
        // field为空，构建主字段
        if (StrUtil.isBlank(field)) {
            field = fieldBuilder.buildFieldSql(querier);
        }
        StringBuilder builder = new StringBuilder();
        // 添加"SELECT"
        builder.append("SELECT");
        builder.append(" ");
        // 添加查询字段
        builder.append(field);
        builder.append(" ");
        // 添加"FROM"
        builder.append("FROM");
        builder.append(" ");
        // 添加form查询
        builder.append(buildFormSql(queryInfo));
        // Each join contributes its join keyword, its own FROM form (table or subquery plus alias)
        // and its raw ON text, in list order.
        if (CollUtil.isNotEmpty(querier.getJoins())) {
            querier.getJoins().forEach(joinTable -> {
                builder.append(" ");
                // 添加join类型
                builder.append(joinTable.getSqlSegment());
                builder.append(" ");
                // 添加join表
                builder.append(buildFormSql(joinTable.getQueryInfo()));
                builder.append(" ");
                // 添加on关键字
                builder.append(SqlKeyword.ON);
                builder.append(" ");
                // 添加on条件
                builder.append(joinTable.getOn());
            });
        }
        // 添加where条件
        appendWhere(querier, queryInfo, builder, page);
        // 添加union-all
        if (CollUtil.isNotEmpty(queryInfo.getUnionAllQueries())) {
            // Union branches come after the main query's WHERE segment, so the main conditions and
            // limit are written before the first UNION ALL; buildConnect renders each branch and,
            // per its comment, moves its parameters into this querier.
            for (NbQuerier<?> unionAllQuery : queryInfo.getUnionAllQueries()) {
                builder.append(" ");
                // union-all
                builder.append(SqlKeyword.UNION_ALL);
                builder.append(" ");
                // sql, 参数并入本查询器
                builder.append(querier.buildConnect(unionAllQuery));
            }
        }
        return builder.toString();
    }

    /**
     * 构建INSERT语句
     *
     * @param querier querier
     * @return insert语句
     */
    @Override
    public String buildSaveSql(NbQuerier<?> querier, Map<String, Object> data) {

        // keys and values are parallel lists that always grow together, so the n-th column lines
        // up with the n-th value.
        List<String> keys = new ArrayList<>();
        List<String> values = new ArrayList<>();

        NbQueryInfo queryInfo = querier.getQueryInfo();
        // Subqueries have no single table to insert into, so they are rejected before any data is
        // touched.
        Assert.isFalse(queryInfo.isSub(), "子查询不支持保存");
        // 主表名
        String table = queryInfo.getTableName();
        // 排序字段
        INbField orderField = queryInfo.getTable().getOrderField();

        // 设置权限
        setSelfPerm(queryInfo, data);

        // setSelfPerm has already run and may have added the permission field to data, so data
        // must be mutable. A key is skipped when its mapped field is not a save field or belongs
        // to another table. It is also skipped when it has no query field and does not fall back
        // to DEFAULT, or when its value is null and does not fall back to DEFAULT.
        data.forEach((key, value) -> {
            // 查找对应的字段信息(前端可能传入了未映射的字段)
            INbField field = CollUtil.findOne(queryInfo.getFields(), item -> key.equals(item.getName()));
            // 字段不是保存字段，就不保存
            if (field != null && !field.isSave()) return;
            // 主表以外的表不保存
            if (field != null && StrUtil.isNotBlank(field.getTableName()) && !StrUtil.equals(field.getTableName(), table)) return;
            // 查询到的field
            QueryField queryField = querier.findQueryField(key, table);
            // 字段是否是排序字段
            boolean isOrder = queryField != null && orderField != null && orderField.getName().equals(queryField.getName());
            // 插入时使用默认值
            boolean insertDefault = field != null && field.isInsertDefault() || isOrder;
            // 数据库名字
            String dbName = Optional.ofNullable(queryField).map(i -> {
                // A redirect names the real column. Without one the map key itself is used as the
                // column name.
                if (StrUtil.isNotBlank(i.getRedirect())) {
                    return i.getRedirect();
                }
                return null;
            }).orElse(key);

            // 值为空，且指定插入默认值
            if (StrUtil.isBlankIfStr(value) && insertDefault) {
                // Example: an order field whose value is "" or null gives the column with the
                // literal DEFAULT, so the database supplies the value.
                keys.add(dialectWare.quotSqlKey(dbName));
                values.add("default");
            } else if (value != null && queryField != null){
                // A non-null value, including an empty string when the column has no default, is
                // written through formatVariable using the query field's type.
                keys.add(dialectWare.quotSqlKey(dbName));
                values.add(querier.formatVariable(queryField.getType(), value, true));
            }
        });

        // Fails when every entry was filtered out, rather than emitting an INSERT with an empty
        // column list.
        Assert.notEmpty(keys, "保存字段为空");

        String keySql = String.join(",", keys);
        String valueSql = String.join(",", values);

        return String.format("INSERT INTO %s (%s) VALUES (%s)", queryInfo.getSchemaTable(true), keySql, valueSql);
    }

    /**
     * 私有表: 保存的每一行填入或校验权限字段
     */
    private void setSelfPerm(NbQueryInfo queryInfo, Map<String, Object> data) {
        // Applies only to SELF tables that are not ignoring data scope. A row without the
        // permission field gets the current permission value. A row that already carries one must
        // equal it by equals, so for example an Integer 1 against a Long 1 is rejected.
        if (queryInfo.getPermType() == PermType.SELF && !queryInfo.isIgnoreDataScope()) {
            INbField permField = queryInfo.getPermField();

            Assert.notNull(permField, "私有表:{},没有权限字段", queryInfo.getTableName());
            Object permValue = queryInfo.getPermValue();
            Assert.notNull(permValue, "私有表:{},权限值不能为空", queryInfo.getTableName());
            Object userPermVal = data.get(permField.getName());
            if (userPermVal == null) {
                data.put(permField.getName(), permValue);
            } else {
                Assert.isTrue(permValue.equals(userPermVal),"您无权限操作该数据");
            }
        }
    }

    /**
     * 构建多对象保存语句
     *
     * @param maps maps
     * @return insert语句
     */
    @Override
    public String buildSaveSql(NbQuerier<?> querier, List<Map<String, Object>> maps) {

        // Holds one parenthesized tuple per input row.
        List<String> values = new ArrayList<>();

        // Columns come from the metadata, not from the rows: save fields of the main table, keyed
        // by field name and mapped to redirect-or-name. The LinkedHashMap keeps field order so the
        // column list and every tuple line up, and duplicate names keep their first mapping.
        NbQueryInfo queryInfo = querier.getQueryInfo();
        // 需要更新的字段(主表的字段): 字段名 -> 列名, 每行按字段名取值
        Map<String, String> keys = queryInfo.getFields().stream().filter(INbField::isSave)
                // 需要是主表的字段
                .filter(i -> StrUtil.isBlank(i.getTableName()) || ObjectUtil.equal(i.getTableName(), querier.getTableName()))
                .collect(Collectors.toMap(INbField::getName, INbField::getRedirectOrName, (a, b) -> a, LinkedHashMap::new));

        Assert.notEmpty(keys, "没有更新字段");

        String tableName = queryInfo.getTableName();

        INbField orderField = queryInfo.getTable().getOrderField();
        // Every row is checked and possibly filled by setSelfPerm before its values are read.
        for (Map<String, Object> datum : maps) {
            setSelfPerm(queryInfo, datum);
            List<String> oneValue = new ArrayList<>();
            for (String key : keys.keySet()) {
                QueryField queryField = querier.findQueryField(key, tableName);
                // A column with no query field fails the whole statement instead of being skipped
                // as in the single-row save.
                Assert.notNull(queryField, String.format("table:%s,字段%s不存在", tableName, key));
                Object value = datum.get(key);
                // As in a single save, a blank key, insertDefault or order value falls back to
                // DEFAULT; other missing keys are formatted with a null value.
                INbField field = queryInfo.findField(queryField.getName());
                // Unlike the single-row save, a blank primary key here also becomes DEFAULT.
                if (StrUtil.isBlankIfStr(value) && (field != null && (field.isPk() || field.isInsertDefault())
                        || orderField != null && orderField.getName().equals(queryField.getName()))) {
                    oneValue.add("default");
                    continue;
                }
                oneValue.add(querier.formatVariable(queryField.getType(), value, true));
            }
            // Example: two rows over columns a,b give VALUES (a1,b1),(a2,b2).
            values.add(String.format("(%s)", String.join(",", oneValue)));
        }

        // Quoted column names are taken from the same map order used for each tuple.
        String keySql = keys.values().stream().map(dialectWare::quotSqlKey).collect(Collectors.joining(","));
        String valueSql = String.join(",", values);

        return StrUtil.format("INSERT INTO {} ({}) VALUES {}", queryInfo.getSchemaTable(true), keySql, valueSql);
    }

    /**
     * 构建更新语句
     *
     * @param querier   queriers
     * @param updateData 更新的数据
     * @return update语句
     */
    @Override
    public String buildUpdateSql(NbQuerier<?> querier, UpdateData updateData) {
        // Like DELETE, an UPDATE needs user conditions before data-scope and delete conditions are
        // added.
        Assert.notNull(updateData, "没有更新数据");
        Assert.isTrue(querier.hasWhere(), "该更新语句没有条件");
        StringBuilder builder = new StringBuilder();
        NbQueryInfo queryInfo = querier.getQueryInfo();
        String schemaTable = queryInfo.getSchemaTable(true);
        // The alias is appended so conditions written against the alias resolve inside the UPDATE.
        if (StrUtil.isNotBlank(queryInfo.getAlias())) {
            schemaTable += " " + queryInfo.getAlias();
        }
        builder.append(String.format("UPDATE %s SET ", schemaTable));
        List<String> setStrings = new ArrayList<>();

        // 更新字段
        Map<INbField, Object> updateDataMap = updateData.getUpdateDataMap();
        updateDataMap.forEach((field, value) -> {
            // Primary keys are never assigned, even when present in the update map.
            if (field.isPk()) return;   // 跳过主键
            // 查找query-field
            QueryField queryField = querier.findQueryField(field.getName(), queryInfo.getTableName());
            // Fields unknown to the querier are dropped silently, which is why the emptiness check
            // comes after both sources are merged.
            if (queryField == null) return;
            // update只支持主表更新，不要求必须添加别名（这里不使用field.getRedirectOrName)
            String key = StrUtil.blankToDefault(queryField.getRedirect(), field.getName());
            // 格式化值
            String valueParam = querier.formatVariable(field.getQueryType(), value, true);
            setStrings.add(StrUtil.format("{}={}", dialectWare.quotSqlKey(key), valueParam));
        });
        // 拼接更新表达式
        List<String> updateExprList = updateData.getUpdateExprList();
        // Raw update expressions are appended after the field assignments, unchanged.
        if (CollUtil.isNotEmpty(updateExprList)) setStrings.addAll(updateExprList);

        Assert.notEmpty(setStrings, "没有需要更新的数据");

        builder.append(String.join(",", setStrings));

        appendWhere(querier, queryInfo, builder, true);
        return builder.toString();
    }

    /**
     * 调用数据库函数
     *
     * @param querier  querier
     * @param funcName 函数名
     * @param limit 是否添加limit
     * @return sql
     */
    @Override
    public String buildFuncSql(NbQuerier<?> querier, String funcName, boolean limit) {
        // 有排序无分组时, 同count, 排序(和limit)留在子查询, 函数在外层以表别名引用其列
        if (querier.getExpression().getGroupBy().isEmpty() && !querier.getExpression().getOrderBy().isEmpty()) {
            // Example: funcName "count(*)" on table t with alias a, ordered and not grouped, gives
            // SELECT count(*) FROM (SELECT * FROM t a WHERE ... ORDER BY ...) a. Without an alias
            // the table name is used as the derived-table name.
            NbQueryInfo info = querier.getQueryInfo();
            return StrUtil.format("SELECT {} FROM ({}) {}", funcName, this.buildQuerySql(querier, "*", limit), StrUtil.blankToDefault(info.getAlias(), info.getTableName()));
        }
        // 调用buildQuery生成 sql(该方法会构建where，限制返回数量等操作）
        return this.buildQuerySql(querier, funcName, limit);
    }


    private void appendWhere(NbQuerier<?> querier, NbQueryInfo queryInfo, StringBuilder builder, boolean page) {
        // Once paging has been turned into a limit, a later build with page false throws, so a
        // non-paged statement such as a count must be built before the paged query on the same
        // querier.
        Assert.isFalse(!page && querier.getQueryInfo().getPageInfo() != null && querier.getQueryInfo().getPageInfo().isBuild(), "不查询page信息,但是已经查询过了page信息，请调整位置");
        // 分页信息
        if (page && queryInfo.getPageInfo() != null) {
            PageInfo pageInfo = queryInfo.getPageInfo();
            if (!pageInfo.isBuild()) {
                // Offset is (pageNo - 1) * pageSize. For example pageNo 3 and pageSize 20 give
                // limit(40, 20), and pageNo 1 gives offset 0.
                querier.limit((pageInfo.getPageNo() - 1) * pageInfo.getPageSize(), pageInfo.getPageSize());
                // Marking the page as built stops a second build from adding a second limit.
                pageInfo.setBuild(true);
            }
        }
        // 用户条件含顶层OR时先整体加括号, 数据权限和删除条件才作用于全部条件
        List<String> normal = querier.getExpression().getNormal();
        // Example: normal ["a=1", "OR b=2"] becomes ["(a=1 OR b=2)"], so the permission and delete
        // conditions added next constrain both branches. The list is changed in place, and the
        // grouped item starts with "(", so a later call does not wrap it again.
        if (normal.stream().anyMatch(i -> i.startsWith(SqlKeyword.OR + " "))) {
            String group = "(" + String.join(" ", normal) + ")";
            normal.clear();
            normal.add(group);
        }
        // 数据权限
        this.buildDataScope(querier, queryInfo);
        // 删除字段
        this.buildDelete(querier, queryInfo);
        // 获取where条件
        String sqlSegment = querier.getSqlSegment();

        // hasWhere is read after the permission and delete conditions are added, so those alone
        // can produce a WHERE. The segment itself is appended either way.
        if (querier.hasWhere()) {
            // 添加"WHERE"
            builder.append(" ");
            builder.append("WHERE");
            builder.append(" ");
        }

        builder.append(sqlSegment);
    }

    // 构建权限
    private void buildDataScope(NbQuerier<?> querier, NbQueryInfo queryInfo) {
        // Runs at most once per query info, and never when data scope is ignored.
        if (queryInfo.isIgnoreDataScope() || queryInfo.isBuildDataScope()) return;
        List<Object> dataScope = queryInfo.getDataScope();
        Object permValue = queryInfo.getPermValue();
        PermType permType = querier.getQueryInfo().getPermType();
        // 校验
        if (permType != null && permType != PermType.ALL) {
            switch (permType) {
                case SELF -> Assert.notNull(permValue, "私有表:{},权限值不能为空", queryInfo.getTableName());
                case AUTHORISED -> Assert.isTrue(CollUtil.isNotEmpty(dataScope), "表:{}数据域不能为空", queryInfo.getTableName());
                default -> {
                }
            }
        }

        // The data scope and the permission value are applied independently, so both can add a
        // condition on the same permission field.
        if (CollUtil.isNotEmpty(dataScope)) {
            INbField permField = queryInfo.getPermField();
            this.setPermValue(querier, queryInfo, dataScope, permField);
        }
        if (permValue != null && permType != PermType.ALL) {
            INbField permField = queryInfo.getPermField();
            this.setPermValue(querier, queryInfo, permValue, permField);
        }
        queryInfo.setBuildDataScope(true);
    }

    private void setPermValue(NbQuerier<?> querier, NbQueryInfo queryInfo, Object permValue, INbField permField) {
        // An ALL table without a permission field adds nothing. Any other table without one fails
        // the assertion below.
        if (permField == null && queryInfo.getPermType() == PermType.ALL) {
            return;
        }
        Assert.notNull(permField, "权限字段不能为空");
        // 权限字段必须添加别名
        String aliasedField = SqlUtils.withAlias(querier.getTableAliasMap().get(queryInfo.getTableName()),permField.getName());
        if (permField.getQueryType().isArray()) throw new NbSQLMessageException("为实现数组数据权限");
        if (permValue instanceof List<?>) {
            List<?> permValueList = (List<?>) permValue;
            // A one-element list becomes an equality condition. Longer lists become an IN
            // condition.
            if (permValueList.size() == 1) {
                querier.where(aliasedField, permValueList.get(0));
            } else {
                querier.whereIn(aliasedField, permValueList);
            }
        } else {
            querier.where(aliasedField, permValue);
        }
    }

    private void buildDelete(NbQuerier<?> querier, NbQueryInfo queryInfo) {
        // 表单查询不添加逻辑删除条件
        if (queryInfo.getQueryType() != null && queryInfo.getQueryType() == QueryType.FORM_QUERY)
            return;
        // 逻辑删除字段
        INbField deleteField = queryInfo.getDeleteField();
        // The null condition on the delete field is added once, unless the query asks to include
        // deleted rows. Form queries are excluded above.
        if (!queryInfo.isWithDelete() && !queryInfo.isBuildDelete() && deleteField != null) {
            // alias.field
            querier.whereNull(SqlUtils.withAlias(queryInfo.getAlias(), deleteField.getName()));
            queryInfo.setBuildDelete(true);
        }
    }

    /**
     * 构建FORM子句
     *
     * @param info 查询信息
     * @return form子句
     */
    public String buildFormSql(NbQueryInfo info) {
        // The FROM item is one of three forms: raw subquery SQL in parentheses, the rendered query
        // of the inner form querier in parentheses, or the schema-qualified table name. The alias
        // follows whichever form is used.
        StringBuilder stringBuilder = new StringBuilder();
        // 子查询在form后添加()
        if (info.isSub()) {
            stringBuilder.append("(");
            stringBuilder.append(info.getSql());
            stringBuilder.append(")");
        } else if (info.getQueryType() != null && info.getQueryType() == QueryType.FORM_QUERY) {
            // 表单子查询递归查询表单
            stringBuilder.append("(");
            stringBuilder.append(buildQuerySql(info.getFromQuerier()));
            stringBuilder.append(")");
        } else {
            // 表名
            stringBuilder.append(SqlUtils.withAlias(info.getSchema(), info.getTableName()));
        }
        String alias = info.getAlias();
        if (StrUtil.isNotBlank(alias)) {
            // 添加别名
            stringBuilder.append(" ");
            stringBuilder.append(alias);
        }
        return stringBuilder.toString();
    }


}
