/*
 * Lists the aggregate functions that queries can name.
 */
package cn.zalmebex.nbquerier.enums;

public enum AggregateFunction {

    COUNT,

    SUM,

    AGE,

    MAX,

    MIN,


}
