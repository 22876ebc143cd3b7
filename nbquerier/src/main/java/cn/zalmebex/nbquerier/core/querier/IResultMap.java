package cn.zalmebex.nbquerier.core.querier;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

/**
 * 查询结果后置处理
 *
 * @param <T> 实体类
 */
public interface IResultMap<T> {

    /**
     * 处理查询出的Map列表
     */
    NbQuerier<T> doAfterForMapList(Consumer<List<LinkedHashMap<String, Object>>> doAfter);

    /**
     * 处理每一个实体
     */
    NbQuerier<T> doAfterForItem(Consumer<T> doAfterForItem);

    /**
     * 处理每一行Map
     */
    NbQuerier<T> doAfterForItemMap(Consumer<LinkedHashMap<String, Object>> doAfterForItemMap);

    /**
     * 处理实体列表
     */
    NbQuerier<T> doAfterForList(Consumer<List<T>> doAfter);
}
