/*
 * Carries the per-query settings a querier builds SQL from: the entity table or, for sub-queries,
 * a virtual table, plus field selection, soft-delete, data-scope, paging, union-all and
 * from-subquery state. Table-derived lookups such as the primary key, table name and permission
 * field go through getTable, which switches to the virtual table when the query type is SUB.
 * Several other accessors, such as isSoftDelete, findField and getDeleteField, read the entity
 * table field directly.
 */
package cn.zalmebex.nbquerier.core.metedata;

import cn.zalmebex.nbquerier.core.metedata.inter.INbField;
import cn.zalmebex.nbquerier.core.metedata.inter.INbTable;
import cn.zalmebex.nbquerier.core.metedata.table.VirtualTable;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;
import cn.zalmebex.nbquerier.enums.DbType;
import cn.zalmebex.nbquerier.enums.QueryType;
import cn.zalmebex.nbquerier.enums.perm.PermType;
import cn.zalmebex.nbquerier.toolkit.SqlUtils;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
public class NbQueryInfo {

    private DbType dbType;

    private String sql;

    /**
     * 表信息，可以从实体类中获得，也可以手动指定
     */
    private INbTable table;

    /**
     * 子查询时使用的虚拟表
     */
    private VirtualTable virtualTable;

    /**
     * 查询的字段详细信息
     */
    private QueryFields queryFields = new QueryFields();

    /**
     * 别名
     */
    private String alias;


    /**
     * 要更新的字段
     */
    private String setField;

    /**
     * 附加的字段
     */
    private List<String> additionFields;

    /**
     * 需要排除的字段
     */
    private List<String> excludeFields;

    /**
     * 是否查询逻辑删除的数据
     */
    private boolean withDelete;
    /**
     * 是否构建删除字段
     */
    private boolean buildDelete;
    /**
     * 是否使用class的注解
     */
    private boolean isClass;

    /**
     * 替换字段
     */
    private boolean fieldReplace = true;

    /**
     * 分页信息
     */
    private PageInfo pageInfo;

    /**
     * 权限字段值
     */
    private Object permValue;

    /**
     * 数据范围
     */
    private List<Object> dataScope;

    /**
     * 是否忽略数据范围查询
     */
    private boolean ignoreDataScope;

    private boolean buildDataScope;

    private String schema;
    /**
     * 允许将值设置为null
     */
    private boolean allowSetNull = false;

    /**
     * Drives isSub and getPermType; a null value counts as not a sub-query.
     */
    private QueryType queryType;

    /**
     * 数据源
     */
    private String ds;

    /**
     * union all 的查询器
     */
    private List<NbQuerier<?>> unionAllQueries;

    /**
     * from 子查询的查询器
     */
    private NbQuerier<?> fromQuerier;

    private boolean validate = false;

    public PrimaryKey getPk() {
        INbTable nbTable = getTable();
        if (nbTable != null) {
            return nbTable.getPk();
        }
        return null;
    }

    /**
     * For SUB queries the virtual table is returned even when it is null; otherwise a missing
     * table fails the hutool assertion with an IllegalArgumentException, so callers' null checks
     * only matter in the sub-query case.
     */
    public INbTable getTable() {
        if (isSub()) {
            return virtualTable;
        }
        Assert.notNull(table, "表单为空");
        return table;
    }

    /**
     * Unlike getPk, this fails with the table name in the message when the table has no primary
     * key instead of returning null.
     */
    public String getPkName() {
        PrimaryKey pk = getPk();
        Assert.notNull(pk, "表:{}主键不存在", getTableName());
        return pk.getName();
    }

    public String getTableName() {
        INbTable table = getTable();
        if (table != null) {
            return table.getTableName();
        }
        return null;
    }

    public boolean isSub() {
        return queryType != null && queryType == QueryType.SUB;
    }

    /**
     * 判断删除字段是否有效
     *
     * @return 是否有效
     */
    public boolean isSoftDelete() {
        // Soft deletion applies only when the caller has not asked for deleted rows and the entity
        // table declares a delete field; in sub-query mode this still reflects the entity table,
        // not the virtual one.
        return !withDelete && table.getDeleteField() != null;
    }

    /**
     * 根据列名查询字段
     */
    public INbField findField(String field) {
        // Matches by exact, case-sensitive name against the entity table's fields and returns null
        // when nothing matches.
        return CollUtil.findOne(table.getFields(), i -> field.equals(i.getName()));
    }

    public boolean querySoftDelete() {
        return false;
    }

    public List<? extends INbField> getFields() {
        // Sub-queries have no field list here, so they are rejected before the entity table is
        // read.
        Assert.isFalse(isSub(), "不支持获取子查询字段");
        return table.getFields();
    }

    public String getSchemaTable(boolean useReplace) {
        // The replacement table name wins only when requested and non-blank; otherwise the name
        // comes from getTableName, which in sub-query mode is the virtual table's.
        String tableName = useReplace && StrUtil.isNotBlank(table.getReplaceTable()) ? table.getReplaceTable() : getTableName();
        return SqlUtils.withAlias(getSchema(), tableName);
    }

    public INbField getDeleteField() {
        return table.getDeleteField();
    }

    public INbField getPermField() {
        INbTable table = getTable();
        if (table != null) {
            return table.getPermField();
        }
        return null;
    }

    public PermType getPermType() {
        // Form queries bypass the table's permission setting and always report ALL.
        if (queryType == QueryType.FORM_QUERY) {
            return PermType.ALL;
        }
        INbTable table = getTable();
        if (table != null) {
            return table.getPermType();
        }
        return null;
    }
}
