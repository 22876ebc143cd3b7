/*
 * A table standing for a subquery or wrapped query. It holds only the name, master table, primary
 * key and field list. Lombok generates its accessors and an all-args constructor in declaration
 * order: tableName, masterTable, pk, fields.
 */
package cn.zalmebex.nbquerier.core.metedata.table;

import cn.zalmebex.nbquerier.core.metedata.PrimaryKey;
import cn.zalmebex.nbquerier.core.metedata.inter.INbField;
import cn.zalmebex.nbquerier.core.metedata.inter.INbTable;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.List;

/**
 * 虚拟表：子查询或包装查询作为表使用
 */
@Data
@AllArgsConstructor
public class VirtualTable implements INbTable {

    private String tableName;

    /**
     * 子查询的主表名
     */
    private String masterTable;

    private PrimaryKey pk;

    private List<? extends INbField> fields;

    /**
     * 虚拟表没有数据源、schema、删除/排序/权限字段和描述
     */
    @Override
    public String getDs() {
        return null;
    }

    @Override
    public String getSchema() {
        return null;
    }

    @Override
    public INbField getDeleteField() {
        return null;
    }

    @Override
    public INbField getOrderField() {
        return null;
    }

    @Override
    public INbField getPermField() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }
}
