/*
 * String helpers that qualify a column with an alias and build an id for a pair of names.
 */
package cn.zalmebex.nbquerier.toolkit;

import cn.hutool.core.util.StrUtil;

/**
 * sql工具
 */
public class SqlUtils {

    public static String withAlias(String alias, String field) {
        if (StrUtil.isNotEmpty(alias)) {
            return StrUtil.concat(false, alias, ".", field);
        } else {
            return field;
        }
    }

    /**
     * Non-unique ids put the case-insensitively greater name first, so (x, y) and (y, x) both give
     * y-x.
     */
    public static String genUnionId(String aName, String bName, boolean unique) {
        if (!unique) {
            // 字典排序
            if (StrUtil.compareIgnoreCase(aName, bName, true) < 0) {
                return bName + "-" + aName;
            }
        }
        return aName + "-" + bName;
    }
}
