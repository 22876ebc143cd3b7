/*
 * A typed SQL parameter. The factories pair an Integer, Long or String with its NbQueryType, and
 * the all-args constructor takes any other type.
 */
package cn.zalmebex.nbquerier.core.metedata;

import cn.zalmebex.nbquerier.core.components.type.INbQueryType;
import cn.zalmebex.nbquerier.core.components.type.NbQueryType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * sql参数：类型与值
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class QueryValParam {

    private INbQueryType type;

    private Object value;

    /**
     * A null value is accepted, and the type stays INT.
     */
    public static QueryValParam intVal(Integer value) {
        return new QueryValParam(NbQueryType.INT, value);
    }

    public static QueryValParam longVal(Long value) {
        return new QueryValParam(NbQueryType.LONG, value);
    }

    public static QueryValParam stringVal(String value) {
        return new QueryValParam(NbQueryType.TEXT, value);
    }
}
