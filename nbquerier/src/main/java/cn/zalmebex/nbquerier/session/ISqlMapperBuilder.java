/*
 * Hands out an instance of the requested type through one generic getMapper method.
 */
package cn.zalmebex.nbquerier.session;

public interface ISqlMapperBuilder {
    <T> T getMapper(Class<T> type);
}
