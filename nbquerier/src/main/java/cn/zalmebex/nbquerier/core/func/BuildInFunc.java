/*
 * Static factories that build SQL function fragments as lambdas, so each wrapped segment's SQL is
 * read when the fragment is rendered.
 */
package cn.zalmebex.nbquerier.core.func;

import cn.zalmebex.nbquerier.core.conditions.ISqlSegment;
import cn.zalmebex.nbquerier.core.metedata.QueryValParam;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;
import cn.hutool.core.util.StrUtil;

/**
 * 内置函数
 */
public class BuildInFunc {

    private BuildInFunc() {
    }

    /**
     * 统计满足条件的行数
     */
    public static ISqlSegment count(ISqlSegment condition) {
        // Rows that fail the condition give NULL, which count skips. Example: "age > 18" renders
        // as count(CASE WHEN age > 18 THEN 1 END).
        return () -> StrUtil.format("count(CASE WHEN {} THEN 1 END)", condition.getSqlSegment());
    }

    /**
     * coalesce(segment, 参数)
     */
    public static ISqlSegment coalesce(NbQuerier<?> querier, ISqlSegment segment, QueryValParam defaultVal) {
        // formatVariable is called once here, when the fragment is created, and not each time it
        // renders.
        String param = querier.formatVariable(defaultVal);
        return () -> StrUtil.format("coalesce({}, {})", segment.getSqlSegment(), param);
    }
}
