package cn.zalmebex.nbquerier.core.components.interceptor;

import cn.zalmebex.nbquerier.core.metedata.NbQueryInfo;

import java.util.List;
import java.util.Map;

/**
 * Every hook defaults to doing nothing, so an implementation overrides only the stages it needs.
 * The save and update hooks receive the data lists themselves.
 */
public interface INbInterceptor {

    /**
     * 查询之前处理
     *
     * @param nbQueryInfo 模型信息
     */
    default void doQueryBefore(NbQueryInfo nbQueryInfo) {

    }

    /**
     * 在保存操作之前执行，用于对待保存的数据进行处理或验证。
     *
     * @param nbQueryInfo 当前查询信息
     * @param dataList    待保存的新数据列表
     */
    default void doBeforeSave(NbQueryInfo nbQueryInfo, List<Map<String, Object>> dataList) {

    }

    /**
     * 在更新操作之前执行，参数代表已经映射好数据库列的映射
     * 用于对待更新的数据进行校验或处理。
     *
     * @param nbQueryInfo 当前查询信息
     * @param dataList    待更新的数据列表
     */
    default void doBeforeUpdate(NbQueryInfo nbQueryInfo, List<Map<String, Object>> dataList) {

    }
}
