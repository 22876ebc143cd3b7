package cn.zalmebex.nbquerier.core.metedata;

import cn.zalmebex.nbquerier.core.conditions.ISqlSegment;

/**
 * 查询项
 */
public interface IQueryItem extends ISqlSegment {
	String getExpr(String tableAlias);

	String getExpr();

	/**
	 * As a SQL segment, a query item renders as its expression without an explicit alias argument.
	 */
	default String getSqlSegment() {
		return getExpr();
	}
}
