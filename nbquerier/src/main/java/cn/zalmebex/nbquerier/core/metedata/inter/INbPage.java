package cn.zalmebex.nbquerier.core.metedata.inter;

import java.util.List;

/**
 * nb 分页对象， 实现该接口，提供确认的  应返回列表和总数量 参数
 *
 */
public interface INbPage<T> {
    /**
     * Rows of the current page.
     */
    List<T> getList();

    /**
     * Total matching rows across all pages.
     */
    long getTotal();
}
