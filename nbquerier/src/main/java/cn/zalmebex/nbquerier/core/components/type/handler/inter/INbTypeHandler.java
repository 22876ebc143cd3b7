package cn.zalmebex.nbquerier.core.components.type.handler.inter;

/**
 * 类型处理器
 */
public interface INbTypeHandler {
}
