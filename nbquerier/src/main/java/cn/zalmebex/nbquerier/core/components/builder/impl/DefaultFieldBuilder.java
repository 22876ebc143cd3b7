/*
 * Builds the column list of a select statement from a querier. A set-field string decides the
 * mode: "*" or "1" pass through unchanged. A leading "!" or a blank value means "all queryable
 * fields except these", handled by allExclude, parseAddField and isAddSelectField. Any other value
 * names the exact columns, handled by pointField. Extra columns from the query info and the SQL
 * segments of conditional aggregates are appended last, and an empty result raises
 * NbSQLMessageException. The dialect is used only to quote column names.
 */
package cn.zalmebex.nbquerier.core.components.builder.impl;

import cn.zalmebex.nbquerier.core.components.builder.INbFieldBuilder;
import cn.zalmebex.nbquerier.core.components.dialect.IDialectWare;
import cn.zalmebex.nbquerier.core.components.type.NbQueryType;
import cn.zalmebex.nbquerier.core.metedata.ConditionAgg;
import cn.zalmebex.nbquerier.core.metedata.JoinTableRule;
import cn.zalmebex.nbquerier.core.metedata.NbQueryInfo;
import cn.zalmebex.nbquerier.core.metedata.QueryField;
import cn.zalmebex.nbquerier.core.metedata.QueryFields;
import cn.zalmebex.nbquerier.core.metedata.QueryItem;
import cn.zalmebex.nbquerier.core.metedata.inter.INbField;
import cn.zalmebex.nbquerier.core.metedata.table.VirtualTable;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;
import cn.zalmebex.nbquerier.enums.QueryType;
import cn.zalmebex.nbquerier.exceptions.NbSQLMessageException;
import cn.zalmebex.nbquerier.toolkit.BuildUtils;
import cn.zalmebex.nbquerier.toolkit.FieldParseUtils;
import cn.zalmebex.nbquerier.toolkit.SqlUtils;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.map.BiMap;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.WithItem;
import net.sf.jsqlparser.statement.values.ValuesStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultFieldBuilder implements INbFieldBuilder {

    private static final Logger log = LoggerFactory.getLogger(DefaultFieldBuilder.class);


    final IDialectWare dialectWare;

    /**
     * A set field exactly equal to one of these is returned verbatim, so no parsing, aliasing,
     * additional fields or aggregate segments are applied.
     */
    private final List<String> ignoreBuild = ListUtil.toList("*", "1");

    public DefaultFieldBuilder(IDialectWare dialectWare) {
        this.dialectWare = dialectWare;
    }

    @Override
    public <T> String buildFieldSql(NbQuerier<T> querier) {

        BiMap<String, String> tableAliasMap = querier.getTableAliasMap();

        NbQueryInfo queryInfo = querier.getQueryInfo();
        // 所有的查询字段
        Collection<QueryField> fields = querier.getQueryFields().fields();


        List<JoinTableRule> joins = querier.getJoins();
        List<? extends ConditionAgg> conditionAggList = querier.getConditionAggList();


        String setField = queryInfo.getSetField();


        List<String> selectFields = new ArrayList<>();

        List<QueryItem> queryItemList = new ArrayList<>();

        // Starts true so that a null or whitespace set field behaves as "exclude nothing" and
        // selects every queryable field.
        boolean isExclude = true;


        if (StrUtil.isNotBlank(setField)) {
            if (CollUtil.contains(ignoreBuild, setField)) {
                return setField;
            }

            isExclude = StrUtil.startWith(setField, "!");
            if (isExclude) {
                setField = StrUtil.removePrefix(setField, "!");
            }
            List<QueryItem> items = FieldParseUtils.simpleParse(setField);
            for (QueryItem item : items) {
                if (!item.isFunc()) {

                    // Plain names are converted to underscore case (for example "userName" becomes
                    // "user_name") so they compare equal to column names. Function expressions are
                    // kept as written.
                    item.setName(StrUtil.toUnderlineCase(item.getName()));
                }
            }
            queryItemList.addAll(items);
        }


        // An empty string skips table columns entirely. For example "!" becomes "" after the
        // prefix is removed, so only additional fields and aggregates are selected. A null set
        // field is not "" and still goes through the exclusion path.
        if (!"".equals(setField)) {

            // 指定的数据
            if (isExclude) {
                // 排除式
                selectFields.addAll(allExclude(tableAliasMap, queryInfo, joins, queryItemList)) ;

            } else {
                selectFields.addAll(pointField(tableAliasMap, queryInfo, fields, queryItemList));
            }

        }

        List<String> additionFields = queryInfo.getAdditionFields();
        if (CollUtil.isNotEmpty(additionFields)) {
            selectFields.addAll(additionFields);
        }

        if (CollUtil.isNotEmpty(conditionAggList)) {
            selectFields.addAll(buildConditionAggList(conditionAggList));
        }

        String queryField = String.join(",", selectFields);
        // With no table columns, no additional fields and no aggregates, the joined string is
        // empty and this throws.
        Assert.notBlank(queryField, () -> new NbSQLMessageException("查询字段不能为空"));
        return queryField;
    }



    private List<String> buildConditionAggList(List<? extends ConditionAgg> conditionAggList) {
        return conditionAggList.stream()
                .map(ConditionAgg::getSqlSegment)
                .collect(Collectors.toList());
    }

    /**
     * Works from the query info's own field list, keeping only fields flagged for query. It does
     * not use the querier's query fields. Fields that parseAddField rejects come back blank and
     * are skipped.
     */
    private List<String> allExclude(BiMap<String, String> tableAliasMap, NbQueryInfo queryInfo, List<JoinTableRule> joins, List<QueryItem> excludeList) {
        List<String> selectFields = new ArrayList<>();

        for (INbField field : CollUtil.filterNew(queryInfo.getFields(), INbField::isQuery)) {

            String addSelectField = parseAddField(tableAliasMap, queryInfo, joins, excludeList, field);

            if (StrUtil.isNotBlank(addSelectField)) {
                selectFields.add(addSelectField);
            }
        }
        return selectFields;
    }


    /**
     * @param tableAliasMap 表名与别名映射
     * @param queryInfo 主表
     * @param joins     连表
     * @param excludeList   排除列表
     * @param field     当前字段
     */
    private String parseAddField(BiMap<String, String> tableAliasMap, NbQueryInfo queryInfo, List<JoinTableRule> joins, List<QueryItem> excludeList, INbField field){

        // 当前field对应表名
        String fieldTable = field.getTableName();

        String addSelectField = null;

        // 此字段已经在连表中
        // 判断条件， 字段所在的表名， 在连表中存在，则一定是不是在主表中

        // 同名字段可能排除多次(各带表别名), 取排除本字段所在表的那一项
        String ownTable = StrUtil.blankToDefault(fieldTable, queryInfo.getTableName());
        // The same column name may be excluded several times with different table aliases. This
        // picks the entry that actually removes this field under its own table. For example, with
        // "!a.id,b.id" and a field id in the table aliased b, the a.id entry does not match and
        // the b.id entry does. A field without a table name is checked against the main table.
        QueryItem exclude = CollUtil.findOne(excludeList, item -> isAddSelectField(tableAliasMap, ownTable, item, field) == null);

        // Only a non-blank table name that differs from the main table counts as another table.
        // Fields with no table name are treated as main-table fields.
        boolean isInOtherTable = StrUtil.isNotBlank(fieldTable) && !fieldTable.equals(queryInfo.getTableName());

        // 字段存在与连表, 或者虚拟表的目标表中
        if (isInOtherTable) {

            // 如果连表不为空，则再判断连表中是否存在
            // 如果连表中不存在， 则不加入此字段
            if (!CollUtil.isEmpty(joins)) {

                boolean contains = CollUtil.contains(joins, i -> {

                    NbQueryInfo joinQueryInfo = i.getQueryInfo();

                    String queryTable;
                    // For a sub-query join, the field's table is compared with the virtual table's
                    // master table rather than the join's own table name.
                    if (joinQueryInfo.getQueryType() == QueryType.SUB) {
                        VirtualTable virtualTable = joinQueryInfo.getVirtualTable();

                        queryTable = virtualTable.getMasterTable();
                    } else {
                        queryTable = joinQueryInfo.getTableName();
                    }

                    Assert.notBlank(queryTable, () -> new NbSQLMessageException("连表表名不能为空"));

                    return ObjectUtil.equal(queryTable, fieldTable);
                });


                // 连表中存在
                if (contains) {
                    // When there are no joins, or no join matches the field's table,
                    // addSelectField stays null and the field is left out of the select list.
                    addSelectField = isAddSelectField(tableAliasMap, fieldTable, exclude, field);
                }
            }
        } else {
            // 字段存在于当前的主表中
            String tableName = queryInfo.getTableName();
            addSelectField = isAddSelectField(tableAliasMap, tableName, exclude, field);
        }
        return addSelectField;
    }


    /**
     * Returns null when the exclude item removes this field, and otherwise returns the column
     * expression. parseAddField also uses the null result as its test for which exclude item
     * applies. Name comparison is exact and case-sensitive.
     */
    public String isAddSelectField(BiMap<String, String> tableAliasMap, String tableName, QueryItem exclude, INbField field) {
        String fieldName = field.getName();
        String alias = tableAliasMap.get(tableName);

        // 当前字段在排除列表中
        if (exclude != null && exclude.getName().equals(fieldName)) {
            // 排除项未指定表别名时， 所有表中的同名字段都不加入
            if (StrUtil.isBlank(exclude.getTableAlias()) || MapUtil.isEmpty(tableAliasMap)) {
                return null;
            }

            // 如果排除列表中的别名， 等于当前字段的别名
            // 则 不将当前字段加入查询字段
            if (exclude.getTableAlias().equals(alias)) {
                return null;
            }

            // The exclude item may carry the real table name instead of its alias, and that also
            // drops the column.
            if (exclude.getTableAlias().equals(tableName)) {
                return null;
            }
        }
        // 如果不在排除列表中，则说明需要添加， 并直接将查找到的QueryField 加入列表中
        String quotSqlKey = dialectWare.quotSqlKey(fieldName);
        // Function-type fields are quoted but never prefixed with a table alias. Other fields get
        // the alias of their table, looked up from tableAliasMap.
        String queryName = field.getQueryType() == NbQueryType.FUNC? quotSqlKey:SqlUtils.withAlias(alias, quotSqlKey);
        String fieldAlias = field.getAlias();
        if (StrUtil.isNotBlank(fieldAlias)) {
            queryName = queryName + " AS " + fieldAlias;
        }
        return queryName;
    }

    /**
     * Builds the column list for an explicit field selection, in the order given. Function items
     * and alias-qualified items are used exactly as parsed. An unqualified name is resolved
     * against the querier's query fields so that the owning table's alias can be attached.
     */
    private List<String> pointField(BiMap<String, String> tableAliasMap, NbQueryInfo queryInfo,
                                    Collection<QueryField> fields, List<QueryItem> pointList) {

        List<String> queryItemList = new ArrayList<>();

        for (QueryItem pointField : pointList) {

            if (pointField.isFunc()) {
                // 函数字段
                queryItemList.add(pointField.getExpr());
            } else if (!"*".equals(pointField.getName())) {
                if (StrUtil.isBlank(pointField.getTableAlias())) {
                    QueryField one = BuildUtils.findOne(new QueryFields(fields), pointField, queryInfo.getTableName(), tableAliasMap);
                    // Hutool's Assert.notNull throws IllegalArgumentException with the formatted
                    // message when the name matches no query field of the main or joined tables.
                    Assert.notNull(one, "查询字段:{}为空", pointField.getName());

                    // 未指定表别名时， 使用字段所在表的别名
                    String tableAlias = tableAliasMap.get(one.getTableName());
                    queryItemList.add(pointField.getExpr(tableAlias));
                    continue;
                }

                queryItemList.add(pointField.getExpr());

            } else {
                // A star item either stays as written when the query info allows field
                // replacement, or expands into every query field of the table resolved from the
                // item's alias. Those expanded names are not passed through the dialect quoting
                // used in exclusion mode.
                if (queryInfo.isFieldReplace()) {
                    queryItemList.add(pointField.getExpr());
                } else {
                    String table = BuildUtils.getTableByField(pointField, tableAliasMap);
                    Collection<QueryField> queryFields = CollUtil.filterNew(fields, f -> f.getTableName().equals(table));
                    for (QueryField queryField : queryFields) {
                        queryItemList.add(SqlUtils.withAlias(pointField.getTableAlias(), queryField.getName()));
                    }
                }

                // Processing stops at the first star, so any items listed after it are not added.
                break;
            }
        }

        return queryItemList;
    }


    /**
     * Wraps the text in a dummy "select ... from a" statement and parses it with JSqlParser to
     * split it into select items. Each item is returned through its toString form. Only a plain
     * select fills the list, so set operations, WITH items and VALUES statements give an empty
     * list.
     */
    @Deprecated
    public static List<String> parseField(String str) {
        final String sql = StrUtil.format("select {} from a", str);
        List<String> fields = new ArrayList<>();
        Select select = null;
        try {
            select = (Select) CCJSqlParserUtil.parse(sql);
        } catch (JSQLParserException e) {
            log.error("字段解析失败:", e);
            throw new NbSQLMessageException("字段解析失败");
        }
        SelectBody selectBody = select.getSelectBody();

        selectBody.accept(new SelectVisitor() {
            @Override
            public void visit(PlainSelect plainSelect) {

                List<SelectItem> selectItems = plainSelect.getSelectItems();

                selectItems.forEach(i -> {
                    fields.add(i.toString());
                });
            }

            @Override
            public void visit(SetOperationList setOperationList) {

            }

            @Override
            public void visit(WithItem withItem) {

            }

            @Override
            public void visit(ValuesStatement valuesStatement) {

            }
        });
        return fields;
    }
}
