/*
 * A field description built at runtime through chained setters and exposed as INbField. fieldType
 * starts as NORMAL, so isPk and isFk return false until it is changed. Methods not declared here,
 * such as getRedirect, keep their interface defaults.
 */
package cn.zalmebex.nbquerier.core.metedata;

import cn.zalmebex.nbquerier.core.components.type.INbQueryType;
import cn.zalmebex.nbquerier.core.metedata.inter.INbField;
import cn.zalmebex.nbquerier.core.metedata.inter.INbTable;
import cn.zalmebex.nbquerier.enums.NbFieldType;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 作为参数传进来的表字段描述(运行时定义的表字段)
 */
@Data
@Accessors(chain = true)
public class InputNbField implements INbField {

    // 字段名
    private String name;

    // 所属表名
    private String tableName;

    /**
     * Through INbField.isSave, a FUNC query type marks this field as not saved.
     */
    private INbQueryType queryType;

    private NbFieldType fieldType = NbFieldType.NORMAL;

    // 关联表
    private INbTable joinTable;

    // 别名
    private String alias;

    // 是否必填
    private boolean notNull;

    // 是否插入时设置为默认值
    private boolean insertDefault;
}
