package cn.zalmebex.nbquerier.core.metedata;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * json字段的属性描述
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class JsonPropMeteData extends InputNbField {

    /**
     * 排序, 默认值与 @NbJsonProp.index 相同
     */
    private int index = -1;

    /**
     * 标题
     */
    private String title;

    /**
     * excel导出时忽略
     */
    private boolean excelIgnore;
}
