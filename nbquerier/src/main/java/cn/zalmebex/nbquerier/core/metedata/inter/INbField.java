/*
 * Contract for field metadata. The defaults build on the accessors: saving depends on the query
 * type, the primary and foreign key checks compare the field type, and the effective column is the
 * redirect or else the name.
 */
package cn.zalmebex.nbquerier.core.metedata.inter;

import cn.zalmebex.nbquerier.core.components.type.INbQueryType;
import cn.zalmebex.nbquerier.core.components.type.NbQueryType;
import cn.zalmebex.nbquerier.enums.NbFieldType;
import cn.hutool.core.util.StrUtil;

/**
 * 字段抽象接口
 */
public interface INbField {

    /**
     * 字段名（数据库列名）
     */
    String getName();

    /**
     * 所属表名，可为null
     */
    String getTableName();

    INbQueryType getQueryType();

    NbFieldType getFieldType();

    /**
     * 外键关联表
     */
    INbTable getJoinTable();

    /**
     * 查询时的别名
     */
    String getAlias();

    boolean isNotNull();

    boolean isInsertDefault();

    /**
     * update时是否更新null值
     */
    default boolean isUpdateNull() {
        return false;
    }

    /**
     * 是否查询
     */
    default boolean isQuery() {
        return true;
    }

    /**
     * 函数字段不保存
     */
    default boolean isSave() {
        // For example, a field whose query type is FUNC returns false here and is left out of
        // saves.
        return getQueryType() != NbQueryType.FUNC;
    }

    default boolean isPk() {
        return getFieldType() == NbFieldType.PK;
    }

    default boolean isFk() {
        return getFieldType() == NbFieldType.FK;
    }

    /**
     * 重定向的列名，默认无
     */
    default String getRedirect() {
        return null;
    }

    default String getRedirectOrName() {
        // A null, empty or whitespace-only redirect falls back to getName. Because getRedirect
        // returns null by default, implementations that don't override it always get the name.
        return StrUtil.blankToDefault(getRedirect(), getName());
    }
}
