package cn.zalmebex.nbquerier.toolkit;

import cn.zalmebex.nbquerier.toolkit.support.SFunction;
import cn.zalmebex.nbquerier.toolkit.support.SerializedLambda;
import cn.hutool.core.util.ClassLoaderUtil;
import cn.hutool.core.util.ReflectUtil;

/**
 * lambda 工具
 */
public class LambdaUtils {

    private LambdaUtils() {
    }

    /**
     * 通过可序列化 lambda 的 writeReplace 得到实现类和方法名
     */
    public static SerializedLambda resolve(SFunction<?, ?> func) {
        java.lang.invoke.SerializedLambda lambda = ReflectUtil.invoke(func, "writeReplace");
        Class<?> implClass = ClassLoaderUtil.loadClass(lambda.getImplClass().replace('/', '.'), func.getClass().getClassLoader(), false);
        return new SerializedLambda(implClass, lambda.getImplMethodName());
    }
}
