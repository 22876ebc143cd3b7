/*
 * Keeps an ordered list of interceptors and calls every one of them, in registration order, for
 * each query, save and update hook. The constructor registers field filling before validation, and
 * interceptors added later run after both.
 */
package cn.zalmebex.nbquerier.core.registry;

import cn.zalmebex.nbquerier.core.components.interceptor.FieldFillInterceptor;
import cn.zalmebex.nbquerier.core.components.interceptor.INbInterceptor;
import cn.zalmebex.nbquerier.core.components.interceptor.ValidateInterceptor;
import cn.zalmebex.nbquerier.core.metedata.NbQueryInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 拦截器注册中心，按注册顺序执行；内置先填充、后校验
 */
public class NbInterceptorRegistry {

    private final List<INbInterceptor> interceptors = new ArrayList<>();

    public NbInterceptorRegistry(ValidatorRegistry validatorRegistry) {
        addInterceptor(new FieldFillInterceptor());
        addInterceptor(new ValidateInterceptor(validatorRegistry));
    }

    public void addInterceptor(INbInterceptor interceptor) {
        interceptors.add(interceptor);
    }

    public void doQueryBefore(NbQueryInfo nbQueryInfo) {
        // Exceptions are not caught, so a throwing interceptor stops the ones after it.
        interceptors.forEach(i -> i.doQueryBefore(nbQueryInfo));
    }

    public void doBeforeSave(NbQueryInfo nbQueryInfo, List<Map<String, Object>> dataList) {
        // Every interceptor gets the same dataList instance, so changes made by one are seen by
        // the next.
        interceptors.forEach(i -> i.doBeforeSave(nbQueryInfo, dataList));
    }

    public void doBeforeUpdate(NbQueryInfo nbQueryInfo, List<Map<String, Object>> dataList) {
        interceptors.forEach(i -> i.doBeforeUpdate(nbQueryInfo, dataList));
    }
}
