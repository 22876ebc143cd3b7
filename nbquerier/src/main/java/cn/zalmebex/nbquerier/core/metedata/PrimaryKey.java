/*
 * Holds a table's primary key: its column name, IdType and NbQueryType, with Lombok-generated
 * getters, setters and constructors; NbQueryInfo.getPk and getPkName read it from the table.
 */
package cn.zalmebex.nbquerier.core.metedata;

import cn.zalmebex.nbquerier.core.components.type.NbQueryType;
import cn.zalmebex.nbquerier.enums.IdType;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PrimaryKey {

    /**
     * 主键名称
     */
    private String name;
    /**
     * 主键类型
     */
    private IdType type;
    /**
     * 主键查询类型
     */
    private NbQueryType queryType;

}
