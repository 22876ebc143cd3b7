package cn.zalmebex.nbquerier.core.components.dialect;

import cn.zalmebex.nbquerier.core.querier.NbQuerier;

/**
 * @Description 数据库方言处理器
 */
public interface IDialectWare {


    /**
     * 设置分页, 不同数据库添加的参数不同
     *
     * @param querier 条件构造器
     * @param offset  起始坐标
     * @param length  分页长度
     * @param <T>     泛型
     */
    <T> void limit(NbQuerier<T> querier, int offset, int length);


    /**
     * 判断该字段是否为数据库的关键字, 返回处理后的名称
     *
     * @param key sqlKey
     * @return 处理后的名称
     */
    String quotSqlKey(String key);
}
