/*
 * Plain data holder describing a related-table link; Lombok generates its accessors.
 */
package cn.zalmebex.nbquerier.core.metedata;

import lombok.Data;

/**
 * 关联表数据描述
 */
@Data
public class JoinData {
	private String tableId;

	private String showFieldName;

	private String joinPkName;

	private String fkName;

	private Boolean cascade;

}
