/*
 * Field metadata resolved from a class: Lombok @Data generates accessors, equals, hashCode and
 * toString, while the two table references are left out of those methods. Nullable flags are
 * turned into plain booleans by the overridden getters.
 */
package cn.zalmebex.nbquerier.core.metedata.field;

import cn.zalmebex.nbquerier.core.components.interceptor.components.fill.FillStrategy;
import cn.zalmebex.nbquerier.core.components.type.INbQueryType;
import cn.zalmebex.nbquerier.core.metedata.ValidateRule;
import cn.zalmebex.nbquerier.core.metedata.inter.INbField;
import cn.zalmebex.nbquerier.core.metedata.inter.INbTable;
import cn.zalmebex.nbquerier.enums.NbFieldType;
import cn.hutool.core.util.BooleanUtil;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.util.List;
import java.util.Map;

/**
 * 通过 class解析得到的 nbquerier 字段
 *
 */
@Data
public class ClassNbField implements INbField {
    @Getter
    private String name;
    // java属性名
    private String propName;
    // 所属表, 不参与 equals/hashCode/toString, 以免与列出本字段的表互相递归
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private INbTable table;

    private INbQueryType queryType;

    @Getter
    private Map<String, Object> enumMap;

    private NbFieldType fieldType;

    // 填充策略
    private FillStrategy fillStrategy;

    // 关联表, 不参与 equals/hashCode/toString, 以免自引用外键时与表的字段互相递归
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private INbTable joinTable;

    // 描述
    private String description;

    // 别名
    private String alias;

    // 校验信息
    private List<ValidateRule> validateRules;

    /**
     * 是否必填
     */
    private Boolean notNull;

    @Override
    public String getTableName() {
        // Returns null when the field is not attached to a table.
        if (table != null) {
            return table.getTableName();
        }
        return null;
    }

    @Override
    public boolean isNotNull() {
        // A null notNull counts as not required, so the result is false unless the flag was
        // explicitly set to true.
        return BooleanUtil.isTrue(notNull);
    }

    /**
     * 是否插入时设置为默认值
     */
    @Override
    public boolean isInsertDefault() {
        // Since this getter is written out, Lombok generates none of its own for insertDefault.
        return this.insertDefault;
    }

    /**
     * As a primitive, insertDefault defaults to false.
     */
    private boolean insertDefault;

    // update时是否更新null值
    private boolean updateNull;


}
