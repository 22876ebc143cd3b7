/*
 * Empty marker interface that permission type enums such as PermType implement.
 */
package cn.zalmebex.nbquerier.enums.perm;

public interface IPermType {
}
