/*
 * Describes one join: the source query, the join type, the on condition and whether the join is
 * lateral.
 */
package cn.zalmebex.nbquerier.core.metedata;

import cn.zalmebex.nbquerier.core.conditions.ISqlSegment;
import cn.zalmebex.nbquerier.enums.JoinType;
import cn.zalmebex.nbquerier.enums.SqlKeyword;
import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 描述即将生成的join表来源及其关联条件
 */
@Data
@AllArgsConstructor
public class JoinTableRule implements ISqlSegment {
	private NbQueryInfo queryInfo;

	private JoinType joinType;

	private String on;

	private boolean lateral;

	@Override
	public String getSqlSegment() {
		// Only the join keywords are rendered here, with LATERAL added after a space when lateral
		// is set.
		String sqlSegment = joinType.getSqlSegment();
		if (lateral) {
			sqlSegment += " " + SqlKeyword.LATERAL;
		}
		return sqlSegment;
	}
}
