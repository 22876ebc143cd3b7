/*
 * Holds the inputs for one update call: the data source name, SQL text, bound parameters, an
 * optional batch and an auto-close flag, all set through chained setters.
 */
package cn.zalmebex.nbquerier.core.components.executor.options;

import cn.zalmebex.nbquerier.core.metedata.INbExecuteBatch;
import cn.zalmebex.nbquerier.core.metedata.QueryValParam;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;

@Data
@Accessors(chain = true)
public class DoUpdateOptions {

    /**
     * 数据源名
     */
    private String dsName;

    /**
     * 执行sql
     */
    private String sql;

    /**
     * 值
     */
    private List<QueryValParam> params;

    private INbExecuteBatch batch;

    /**
     * 是否自动关闭
     */
    private boolean autoClose = true;


    /**
     * A null batch is ignored and leaves autoClose unchanged. A non-null batch also sets autoClose
     * to false, so any autoClose override must be set after this call.
     */
    public DoUpdateOptions setBatch(INbExecuteBatch batch) {
        if (batch != null) {
            this.batch = batch;
            autoClose = false;
        }
        return this;
    }
}
