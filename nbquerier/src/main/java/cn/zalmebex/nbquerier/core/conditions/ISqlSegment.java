package cn.zalmebex.nbquerier.core.conditions;

import java.io.Serializable;

/**
 * sql片段
 */
@FunctionalInterface
public interface ISqlSegment extends Serializable {

    /**
     * 获取sql片段
     *
     * @return sql片段
     */
    String getSqlSegment();

}
