/*
 * Reads the JDK serialized form of an SFunction method reference to get the class the method is
 * called on and the method's name.
 */
package cn.zalmebex.nbquerier.toolkit;

import cn.zalmebex.nbquerier.toolkit.support.SFunction;
import cn.zalmebex.nbquerier.toolkit.support.SerializedLambda;
import cn.hutool.core.util.ClassLoaderUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

/**
 * lambda 工具
 */
public class LambdaUtils {

    private LambdaUtils() {
    }

    /**
     * 通过可序列化 lambda 的 writeReplace 得到 lambda 自身的接收类(而非声明该方法的父类)和方法名
     */
    public static SerializedLambda resolve(SFunction<?, ?> func) {
        java.lang.invoke.SerializedLambda lambda = ReflectUtil.invoke(func, "writeReplace");
        // An instantiated type such as "(Lcom/x/User;)Ljava/lang/Object;" yields "com/x/User", the
        // first parameter's internal name.
        String receiver = StrUtil.subBetween(lambda.getInstantiatedMethodType(), "(L", ";");
        // "com/x/User" becomes "com.x.User", loaded with the lambda's own class loader and without
        // initializing the class.
        Class<?> implClass = ClassLoaderUtil.loadClass(receiver.replace('/', '.'), func.getClass().getClassLoader(), false);
        return new SerializedLambda(implClass, lambda.getImplMethodName());
    }
}
