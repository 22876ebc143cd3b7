/*
 * Turns a fragment into a select column rendered as "fragment AS alias", for example a count(...)
 * from BuildInFunc. The alias is inserted as given, without quoting.
 */
package cn.zalmebex.nbquerier.core.metedata;

import cn.zalmebex.nbquerier.core.conditions.ISqlSegment;
import cn.hutool.core.util.StrUtil;
import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 条件聚合查询字段，生成 segment AS alias
 */
@Data
@AllArgsConstructor
public class ConditionAgg implements ISqlSegment {

    private ISqlSegment segment;

    private String alias;

    @Override
    public String getSqlSegment() {
        return StrUtil.format("{} AS {}", segment.getSqlSegment(), alias);
    }
}
