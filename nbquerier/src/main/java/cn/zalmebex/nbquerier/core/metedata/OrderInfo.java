/*
 * Pairs a field with ASC or DESC as a table's default sort. Both are null until set.
 */
package cn.zalmebex.nbquerier.core.metedata;

import cn.zalmebex.nbquerier.core.metedata.inter.INbField;
import cn.zalmebex.nbquerier.enums.NbOrderType;
import lombok.Data;

/**
 * 表默认排序信息
 */
@Data
public class OrderInfo {

    private NbOrderType orderType;

    private INbField nbField;
}
