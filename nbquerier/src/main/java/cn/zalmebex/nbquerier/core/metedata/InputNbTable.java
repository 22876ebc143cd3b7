/*
 * Table description supplied as input, carrying only a name, schema, field list and optional
 * primary-key name; every other table property reports null.
 */
package cn.zalmebex.nbquerier.core.metedata;

import cn.zalmebex.nbquerier.core.metedata.inter.INbField;
import cn.zalmebex.nbquerier.core.metedata.inter.INbTable;
import cn.hutool.core.util.StrUtil;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * 作为参数列表，传进来的table表描述。
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class InputNbTable implements INbTable {

	private List<? extends InputNbField> fields;
	private String tableName;
	private String pkName;
	private String schema;

	/**
	 * Leaves pkName and schema null, so getPk returns null until a key name is set.
	 */
	public InputNbTable(String tableName, List<? extends InputNbField> fields) {
		this.tableName = tableName;
		this.fields = fields;
	}

	@Override
	public String getDs() {
		return null;
	}

	@Override
	public PrimaryKey getPk() {
		// A blank or null pkName means no primary key; otherwise the key carries only its name,
		// with its other two parts null.
		return StrUtil.isBlank(pkName) ? null : new PrimaryKey(pkName, null, null);
	}

	@Override
	public INbField getDeleteField() {
		return null;
	}

	@Override
	public INbField getOrderField() {
		return null;
	}

	@Override
	public INbField getPermField() {
		return null;
	}

	@Override
	public String getDescription() {
		return null;
	}
}
