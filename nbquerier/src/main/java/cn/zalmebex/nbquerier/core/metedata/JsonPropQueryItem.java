package cn.zalmebex.nbquerier.core.metedata;

import cn.zalmebex.nbquerier.core.components.type.INbQueryType;
import cn.zalmebex.nbquerier.toolkit.SqlUtils;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;
import lombok.Data;

/**
 * JSON字段属性的查询项
 */
@Data
public class JsonPropQueryItem implements IQueryItem {
	protected INbQueryType queryType;

	protected String fieldName;

	protected String propName;

	protected String tableAlias;

	@Override
	public String getExpr(String alias) {
		// The alias is applied before the asserts, so a blank field name fails on the check below,
		// not here.
		String aliasedField = SqlUtils.withAlias(alias, fieldName);
		Assert.notBlank(fieldName, "字段名称不能为空");
		Assert.notBlank(propName, "属性名称不能为空");
		Assert.notNull(queryType, "查询类型不能为空");
		// The property name is used as stored and the text value is cast to the query type, e.g.
		// alias t, field ext, prop userName, type int gives (t.ext->>'userName')::int.
		return StrUtil.format("({}->>'{}')::{}", aliasedField, propName, queryType.getDbTypeSql());
	}

	@Override
	public String getExpr() {
		return getExpr(tableAlias);
	}

}
