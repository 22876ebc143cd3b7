/*
 * Holds one SQL string for a subquery item.
 */
package cn.zalmebex.nbquerier.core.metedata;

public class SubQueryItem {
    private String sql;
}
