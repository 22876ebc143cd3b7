/*
 * NULLS ordering positions used as SQL segments; each emits its own constant name.
 */
package cn.zalmebex.nbquerier.enums;

import cn.zalmebex.nbquerier.core.conditions.ISqlSegment;

/**
 * Null值位置形象
 *
 */
public enum NullsPosition implements ISqlSegment {

    LAST,

    FIRST;

    @Override
    public String getSqlSegment() {
        return this.name();
    }
}
