package cn.zalmebex.nbquerier.core.querier.execute;

import cn.zalmebex.nbquerier.core.querier.condition.NbQuerierTopside;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 查询操作
 */
public interface DoSelect<T> extends NbQuerierTopside<T> {

    /**
     * 查询实体列表
     */
    List<T> select();

    /**
     * 查询为指定class列表
     */
    <F> List<F> select(Class<F> clazz);

    /**
     * 查询Map列表（执行后置处理）
     */
    List<LinkedHashMap<String, Object>> selectMap();

    /**
     * 查询Map列表
     */
    List<LinkedHashMap<String, Object>> selectMapList();

    /**
     * 查询一条
     *
     * @param assertOne 结果超过一条时报错
     */
    LinkedHashMap<String, Object> selectOne(boolean assertOne);

    /**
     * 查询一个实体
     */
    T find();

    /**
     * 查询一列
     */
    <F> List<F> column(String field);

    /**
     * Map转为实体
     */
    T mapToBean(Map<String, Object> map);

    /**
     * 构建查询sql
     */
    String buildQuerySql();

    /**
     * 构建函数查询sql
     */
    String buildFuncSql(String funcName);
}
