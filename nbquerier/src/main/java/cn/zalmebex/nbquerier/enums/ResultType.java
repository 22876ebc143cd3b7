/*
 * Lists the shapes in which a query result can be returned.
 */
package cn.zalmebex.nbquerier.enums;

public enum ResultType {

   LIST,

   MAP,

   INT,

   DOUBLE,

   LONG,

   STRING,

}
