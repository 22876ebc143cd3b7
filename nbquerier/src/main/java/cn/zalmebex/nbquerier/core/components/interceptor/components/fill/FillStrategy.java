/*
 * Describes how one field gets filled: whether it is filled on save and on update, which fill mode
 * to use, and the applier that supplies the value.
 */
package cn.zalmebex.nbquerier.core.components.interceptor.components.fill;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.io.Serializable;

@Data
@AllArgsConstructor
public class FillStrategy implements Serializable {
    private boolean saveFill;
    /**
     * 更新填充
     */
    private boolean updateFill;

    /**
     * 值填充模式
     */
    private FillType fillType;

    /**
     * 值填充提供器
     */
    private IFieldApplier applier;

    public enum FillType {
        /**
         * 覆盖模式，总是进行 覆盖原来值
         */
        FILL,
        /**
         * 填充值，仅当原来值为 空值 时 才进行覆盖
         */
        COVER
    }
}
