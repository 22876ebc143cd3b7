package cn.zalmebex.nbquerier.core.metedata;

/**
 * 未知的Class对象
 */
public class UnknownClass {
}
