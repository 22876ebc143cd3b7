package cn.zalmebex.nbquerier.enums;

/**
 * 数据库类型分类
 */
public enum DbDataType {

    /**
     * 数组型
     */
    ARRAY,

    /**
     * Json类型
     */
    JSON,

    /**
     * 通用数据
     */
    GENERAL

}
