/*
 * Supplies one fill value per call and is serializable together with FillStrategy.
 */
package cn.zalmebex.nbquerier.core.components.interceptor.components.fill;

import java.io.Serializable;

public interface IFieldApplier extends Serializable {
    Object getValue();
}
