/*
 * Wrapper keywords used as SQL segments; the only constant, APPLY, is built with a null keyword,
 * so its segment is null.
 */
package cn.zalmebex.nbquerier.enums;

import cn.zalmebex.nbquerier.core.conditions.ISqlSegment;

/**
 * Wrapper关键词
 *
 */
public enum WrapperKeyword implements ISqlSegment {
    /**
     * APPLY
     */
    APPLY(null);

    private final String keyword;

    @Override
    public String getSqlSegment() {
        return this.keyword;
    }

    WrapperKeyword(String keyword) {
        this.keyword = keyword;
    }
}
