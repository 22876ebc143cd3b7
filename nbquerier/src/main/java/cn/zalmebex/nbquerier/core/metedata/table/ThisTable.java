/*
 * Singleton placeholder for the current query level. Every INbTable method returns null, getFields
 * included, so callers get null instead of an empty list.
 */
package cn.zalmebex.nbquerier.core.metedata.table;

import cn.zalmebex.nbquerier.core.metedata.PrimaryKey;
import cn.zalmebex.nbquerier.core.metedata.inter.INbField;
import cn.zalmebex.nbquerier.core.metedata.inter.INbTable;

import java.util.List;

/**
 * 本级查询的占位表，没有任何表信息
 */
public enum ThisTable implements INbTable {

    /**
     * The only constant, so every use refers to the same instance and it can be compared by
     * identity.
     */
    ME;

    @Override
    public String getTableName() {
        return null;
    }

    @Override
    public String getDs() {
        return null;
    }

    @Override
    public String getSchema() {
        return null;
    }

    @Override
    public PrimaryKey getPk() {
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

    @Override
    public List<? extends INbField> getFields() {
        return null;
    }
}
