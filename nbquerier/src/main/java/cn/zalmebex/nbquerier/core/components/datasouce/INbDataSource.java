package cn.zalmebex.nbquerier.core.components.datasouce;

import java.util.Collection;

import javax.sql.DataSource;

/**
 * @Description 自定义数据源
 */
public interface INbDataSource extends DataSource {


    /**
     * 手动切换数据源
     *
     * @param dataSourceName 数据源名称
     */
    DataSource switchDataSource(String dataSourceName);


    /**
     * 返回所有的数据源
     *
     * @return 数据源们
     */
    Collection<DataSource> getAll();
}
