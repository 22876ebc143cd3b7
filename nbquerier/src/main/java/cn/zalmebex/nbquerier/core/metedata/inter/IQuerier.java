package cn.zalmebex.nbquerier.core.metedata.inter;

/**
 * 标记接口
 */
public interface IQuerier {
}
