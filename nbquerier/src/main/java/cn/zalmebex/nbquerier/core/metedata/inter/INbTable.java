/*
 * Describes a table for querying: its name and optional from-table, data source and schema,
 * primary key, the logical-delete, order and permission fields, and its field list. Optional
 * features have default methods that return null.
 */
package cn.zalmebex.nbquerier.core.metedata.inter;

import cn.zalmebex.nbquerier.core.metedata.OrderInfo;
import cn.zalmebex.nbquerier.core.metedata.PrimaryKey;
import cn.zalmebex.nbquerier.enums.perm.PermType;

import java.util.List;

/**
 * 表抽象接口
 *
 */
public interface INbTable {

    String getTableName();

    /**
     * 在实际查询时，作为from的表名
     * @return
     */
    default String getReplaceTable(){
        // Null by default; an implementation overrides this to query from another source while
        // keeping getTableName as the name.
        return null;
    }

    default List<OrderInfo> getOrderInfos(){
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }

    /**
     * 指定数据库
     * @return
     */
    String getDs();


    /**
     * 指定数据库schema
     * @return
     */
    String getSchema();
    /**
     * 主键字段
     *
     * @return
     */
    PrimaryKey getPk();

    /**
     * 逻辑删除字段
     *
     * @return
     */
    INbField getDeleteField();

    /**
     * 排序字段
     *
     * @return
     */
    INbField getOrderField();

    /**
     * 查询时附加的 权限字段
     *
     * @return
     */
    INbField getPermField();

    default INbField getDataScopeField(){
        // Falls back to the permission field unless an implementation overrides it.
        return getPermField();
    }

    /**
     * No permission type by default.
     */
    default PermType getPermType(){return null;}


    /**
     * 获取表描述
     *
     * @return 描述信息
     */
    String getDescription();

    /**
     * 获取表字段
     *
     * @return 字段
     */
    List<? extends INbField> getFields();

}
