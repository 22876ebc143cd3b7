/*
 * Collects post-processing callbacks registered through the IResultMap methods and runs them over
 * query results, either as map rows or as entity beans. The registration methods append to lists
 * that are created on first use, except the bean-list callback, which is a single slot. doMapList,
 * doBeanList and doMap then apply whatever has been registered. Callbacks only affect results
 * passed to these methods after they were registered.
 */
package cn.zalmebex.nbquerier.core.metedata;

import cn.zalmebex.nbquerier.core.querier.IResultMap;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;
import cn.hutool.core.collection.CollUtil;
import lombok.Data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

/**
 * 后置处理器
 * 提供 操作结果list集合/Map集合/实体类 API
 *
 * @param <T> 实体类
 */
@Data
public class ResultConsumer<T> implements IResultMap<T> {

    /**
     * Holds only one callback: each call to doAfterForList replaces the previous one instead of
     * adding to a list.
     */
    private Consumer<List<T>> doAfterForList;
    private List<Consumer<T>> doAfterForItemConsumers;
    private List<Consumer<LinkedHashMap<String, Object>>> doAfterForItemMapConsumers;
    private List<Consumer<List<LinkedHashMap<String, Object>>>> doAfterForMapListConsumers;


    /**
     * Runs the whole-list consumers first, in registration order, so the row consumers see any
     * changes they made. Each row consumer then walks the entire list before the next starts: with
     * consumers A and B over rows r1 and r2, the order is A(r1), A(r2), B(r1), B(r2).
     */
    public void doMapList(List<LinkedHashMap<String, Object>> resultList) {
        if (!CollUtil.isEmpty(doAfterForMapListConsumers)) {
            for (Consumer<List<LinkedHashMap<String, Object>>> doAfterForMapListConsumer : doAfterForMapListConsumers) {
                doAfterForMapListConsumer.accept(resultList);
            }
        }
        if (!CollUtil.isEmpty(doAfterForItemMapConsumers)) {
            for (Consumer<LinkedHashMap<String, Object>> doAfterForItemMapConsumer : doAfterForItemMapConsumers) {
                resultList.forEach(doAfterForItemMapConsumer);
            }
        }
    }

    /**
     * Runs in the same order as doMapList, but for beans. The list callback is checked for null
     * because it is a single field rather than a list.
     */
    public void doBeanList(List<T> list) {
        if (doAfterForList != null) {
            doAfterForList.accept(list);
        }
        if (CollUtil.isNotEmpty(doAfterForItemConsumers)) {
            for (Consumer<T> tConsumer : doAfterForItemConsumers) {
                list.forEach(tConsumer);
            }
        }
    }

    @Override
    public NbQuerier<T> doAfterForMapList(Consumer<List<LinkedHashMap<String, Object>>> doAfter) {
        // The list stays null until the first registration, which the do methods tolerate through
        // CollUtil's empty check.
        if (doAfterForMapListConsumers == null) {
            doAfterForMapListConsumers = new ArrayList<>();
        }
        doAfterForMapListConsumers.add(doAfter);
        return null;
    }

    @Override
    public NbQuerier<T> doAfterForItem(Consumer<T> doAfterForItem) {
        if (doAfterForItemConsumers == null) {
            doAfterForItemConsumers = new ArrayList<>();
        }
        doAfterForItemConsumers.add(doAfterForItem);
        return null;
    }

    @Override
    public NbQuerier<T> doAfterForItemMap(Consumer<LinkedHashMap<String, Object>> doAfterForItemMap) {
        if (doAfterForItemMapConsumers == null) {
            doAfterForItemMapConsumers = new ArrayList<>();
        }
        doAfterForItemMapConsumers.add(doAfterForItemMap);
        return null;
    }

    @Override
    public NbQuerier<T> doAfterForList(Consumer<List<T>> doAfter) {
        this.doAfterForList = doAfter;
        return null;
    }

    /**
     * Applies only the per-row map consumers to a single map; the whole-list consumers are not run
     * here.
     */
    public void doMap(LinkedHashMap<String, Object> map) {
        if (!CollUtil.isEmpty(doAfterForItemMapConsumers)) {
            for (Consumer<LinkedHashMap<String, Object>> doAfterForItemMapConsumer : doAfterForItemMapConsumers) {
                doAfterForItemMapConsumer.accept(map);
            }
        }
    }
}
