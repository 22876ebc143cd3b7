/*
 * Collects bound SQL values in order and returns placeholder text that refers to each value by its
 * position.
 */
package cn.zalmebex.nbquerier.core.components.builder.impl;

import cn.zalmebex.nbquerier.config.NbQuerierCons;
import cn.zalmebex.nbquerier.core.components.type.INbQueryType;
import cn.zalmebex.nbquerier.core.metedata.QueryValParam;
import lombok.Getter;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * sql参数构建: 每个参数保存为 QueryValParam, sql中写为占位符 #{NB_PARAM_n}, n 为参数在列表中的下标
 */
@Getter
public class ParamBuilder {

    private final LinkedList<QueryValParam> params = new LinkedList<>();

    /**
     * Starts at 0 and is incremented once per added param, so placeholder n matches params.get(n).
     */
    private final AtomicInteger paramIndex = new AtomicInteger(0);

    public String formatVariable(QueryValParam param) {
        params.add(param);
        // Example: three calls give indices 0, 1 and 2, and the list grows to three entries.
        return String.format(NbQuerierCons.SQL_PARAM_FORMAT, paramIndex.getAndIncrement());
    }

    public String formatVariable(INbQueryType type, Object value) {
        return formatVariable(type, value, false);
    }

    /**
     * @param update 值用于 INSERT/UPDATE; 否则数组值用于条件中, 写为 (占位符) 以便跟在 ANY/ALL 之后
     */
    public String formatVariable(INbQueryType type, Object value, boolean update) {
        // Example: update false with an array type gives "(placeholder)". update true never adds
        // the parentheses.
        return formatVariable(type, value, update, !update && type.isArray());
    }

    /**
     * @param toArray 数组值作为一个参数绑定, 写为 (占位符)
     */
    public String formatVariable(INbQueryType type, Object value, boolean update, boolean toArray) {
        String key = formatVariable(new QueryValParam(type, value));
        return toArray ? "(" + key + ")" : key;
    }
}
