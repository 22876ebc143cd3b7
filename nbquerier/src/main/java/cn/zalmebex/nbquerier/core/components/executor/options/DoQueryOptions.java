/*
 * Holds the inputs of one query: data source name, SQL, bound values and result shape.
 */
package cn.zalmebex.nbquerier.core.components.executor.options;

import cn.zalmebex.nbquerier.core.metedata.QueryValParam;
import cn.zalmebex.nbquerier.enums.ResultType;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * Chained setters return this, so a full option object can be built in one expression, as
 * INbExecutor's default doQuery does.
 */
@Data
@Accessors(chain = true)
public class DoQueryOptions {

    /**
     * 数据源名
     */
    private String dsName;

    /**
     * 查询sql
     */
    private String sql;

    /**
     * 值
     */
    private List<QueryValParam> params;

    /**
     * 结果类型
     */
    private ResultType resultType;
}
