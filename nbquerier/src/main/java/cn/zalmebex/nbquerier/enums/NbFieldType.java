package cn.zalmebex.nbquerier.enums;

/**
 * Marks the role a column plays, so system columns such as keys, delete flags and timestamps can
 * be treated apart from NORMAL fields.
 */
public enum NbFieldType {

    /**
     * 主键
     */
    PK,

    /**
     * 外键
     */
    FK,

    /**
     * 删除标志
     */
    DELETE,

    /**
     * 排序字段
     */
    ORDER,

    /**
     * 修改时间
     */
    UPDATE_TIME,

    /**
     * 创建时间
     */
    CREATE_TIME,

    /**
     * 权限控制
     */
    PERM,

    /**
     * 创建用户
     */
    CREATE_USER,

    /**
     * 责任人
     */
    PRINCIPAL_USER,

    /**
     * 视图标签
     */
    VIEW_TAG,

    /**
     * 普通字段
     */
    NORMAL


}
