/*
 * Classifies a query as a single-table, sub- or form query.
 */
package cn.zalmebex.nbquerier.enums;

public enum QueryType {

    /**
     * 单表查询
     */
    TABLE,

    /**
     * 子查询
     */
    SUB,

    /**
     * 表单查询
     */
    FORM_QUERY
}
