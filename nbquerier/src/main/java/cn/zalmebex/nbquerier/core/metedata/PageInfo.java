/*
 * Page number and page size for a query. The build flag starts false through the constructor and
 * records whether paging SQL was built.
 */
package cn.zalmebex.nbquerier.core.metedata;

import lombok.Data;

/**
 * 分页信息
 */
@Data
public class PageInfo {

    private int pageNo;

    private int pageSize;

    /**
     * 是否已经构建过分页语句
     */
    private boolean build;

    public PageInfo(int pageNo, int pageSize) {
        this.pageNo = pageNo;
        this.pageSize = pageSize;
    }
}
