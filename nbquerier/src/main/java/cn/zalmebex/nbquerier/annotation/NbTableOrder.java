/*
 * Declares one sort key for a table: a field name and a direction.
 */
package cn.zalmebex.nbquerier.annotation;

import cn.zalmebex.nbquerier.enums.NbOrderType;
import cn.hutool.core.annotation.Alias;

public @interface NbTableOrder {

    /**
     * Hutool's Alias ties value to fieldName; both default to weight, so leaving either unset
     * still names weight.
     */
    @Alias("fieldName")
    String value() default "weight";

    /**
     * 字段名
     */
    String fieldName() default "weight";

    /**
     * 排序方式，默认 正序排序
     */
    NbOrderType type() default NbOrderType.ASC;
}
