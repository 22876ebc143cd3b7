/*
 * Merges SQL fragments into one clause. Each add call is sorted by its first segment: it goes to
 * the GROUP BY, HAVING or ORDER BY list, sets a pending OR or NOT flag, or becomes a where
 * condition. Every where condition after the first gets an AND or OR connector. getSqlSegment
 * joins the where conditions first, then appends the GROUP BY, HAVING and ORDER BY parts in that
 * fixed order. The or and not flags are state kept between calls, so OR or NOT must be added just
 * before the condition they apply to.
 */
package cn.zalmebex.nbquerier.core.conditions.segments;

import cn.zalmebex.nbquerier.core.conditions.ISqlSegment;
import cn.zalmebex.nbquerier.enums.SqlKeyword;
import cn.zalmebex.nbquerier.enums.WrapperKeyword;
import cn.hutool.core.util.ArrayUtil;
import lombok.AccessLevel;
import lombok.Getter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 合并的sql片段: 每次 add 的片段作为一个整体,
 * 以 ORDER_BY / GROUP_BY / HAVING 开头的进入各自列表, 其余为 where 条件;
 * 条件之间以 AND 连接, OR / NOT 作用于下一个条件
 */
@Getter
public class MergeSegments implements ISqlSegment {

    /**
     * where 条件, 除第一个外都带有连接符
     */
    private final List<String> normal = new ArrayList<>();

    private final List<String> groupBy = new ArrayList<>();

    private final List<String> having = new ArrayList<>();

    private final List<String> orderBy = new ArrayList<>();

    /**
     * 下一个条件使用 OR 连接 / 取非
     */
    @Getter(AccessLevel.NONE)
    private boolean or;

    @Getter(AccessLevel.NONE)
    private boolean not;

    /**
     * Null or empty arrays are ignored, so the segments[0] lookup below cannot fail.
     */
    public void add(ISqlSegment... segments) {
        if (ArrayUtil.isEmpty(segments)) {
            return;
        }
        ISqlSegment first = segments[0];
        if (first == SqlKeyword.ORDER_BY) {
            orderBy.add(join(segments, 1));
        } else if (first == SqlKeyword.GROUP_BY) {
            // Each GROUP BY item after the keyword is stored as its own entry so the items can be
            // joined with commas. ORDER BY and HAVING instead store the rest of the call as one
            // space-joined entry.
            Arrays.stream(segments, 1, segments.length).forEach(i -> groupBy.add(i.getSqlSegment()));
        } else if (first == SqlKeyword.HAVING) {
            having.add(join(segments, 1));
        } else if (first == SqlKeyword.OR) {
            // OR and NOT only set a flag. Nothing is appended until the next condition arrives.
            or = true;
        } else if (first == SqlKeyword.NOT) {
            not = true;
        } else {
            String condition;
            // For APPLY only segments[1] is used, so the array needs at least two elements. A
            // nested MergeSegments adds only its where conditions, wrapped in parentheses; any
            // group, having or order parts it holds are dropped.
            if (first == WrapperKeyword.APPLY) {
                ISqlSegment segment = segments[1];
                condition = segment instanceof MergeSegments
                        ? "(" + String.join(" ", ((MergeSegments) segment).normal) + ")" : segment.getSqlSegment();
            } else {
                condition = join(segments, 0);
            }
            // 分组开头的连接符丢弃
            String connector = normal.isEmpty() ? "" : (or ? SqlKeyword.OR : SqlKeyword.AND) + " ";
            normal.add(connector + (not ? SqlKeyword.NOT + " " : "") + condition);
            // Both flags are reset after use, so each one affects only this single condition.
            or = false;
            not = false;
        }
    }

    private static String join(ISqlSegment[] segments, int from) {
        return Arrays.stream(segments, from, segments.length).map(ISqlSegment::getSqlSegment).collect(Collectors.joining(" "));
    }

    /**
     * where条件, 再接 " GROUP BY ..", " HAVING ..", " ORDER BY .."
     */
    @Override
    public String getSqlSegment() {
        // No WHERE keyword is added. If there are no where conditions, the result starts with a
        // space before GROUP BY.
        StringBuilder sql = new StringBuilder(String.join(" ", normal));
        if (!groupBy.isEmpty()) {
            sql.append(" ").append(SqlKeyword.GROUP_BY).append(" ").append(String.join(", ", groupBy));
        }
        if (!having.isEmpty()) {
            // Several HAVING entries are combined with AND, while ORDER BY entries are separated
            // by commas.
            sql.append(" ").append(SqlKeyword.HAVING).append(" ").append(String.join(" AND ", having));
        }
        if (!orderBy.isEmpty()) {
            sql.append(" ").append(SqlKeyword.ORDER_BY).append(" ").append(String.join(", ", orderBy));
        }
        return sql.toString();
    }
}
