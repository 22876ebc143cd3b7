/*
 * A condition on one JSON property: the inherited property details plus an operator string in type
 * and the compared value, which getQueryValue returns.
 */
package cn.zalmebex.nbquerier.core.querier.qrs;

import cn.zalmebex.nbquerier.core.metedata.JsonPropQueryItem;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * json属性的查询条件: 操作符类型和值
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class JsonQueryValue extends JsonPropQueryItem implements IQueryValue {

    // 操作符, 如 =、gt、like
    private String type;

    private Object value;

    @Override
    public Object getQueryValue() {
        return value;
    }
}
