/*
 * A sort request still in text form. Its order text, such as "asc" or "DESC", can be turned into a
 * constant with the case-insensitive NbOrderType.parse.
 */
package cn.zalmebex.nbquerier.core.metedata;

import cn.zalmebex.nbquerier.enums.NullsPosition;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 字符串形式的排序信息（如前端传入）
 */
@Data
@Accessors(chain = true)
public class OrderInfoStr {

    /**
     * 排序方式 asc/desc
     */
    private String order;

    private NullsPosition nullsPosition;

    /**
     * 排序字段
     */
    private String orderBy;
}
