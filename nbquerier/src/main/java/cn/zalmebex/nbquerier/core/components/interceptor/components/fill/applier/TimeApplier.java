/*
 * A fill applier that returns the current local date-time, read from the system clock on each
 * call.
 */
package cn.zalmebex.nbquerier.core.components.interceptor.components.fill.applier;

import cn.zalmebex.nbquerier.core.components.interceptor.components.fill.IFieldApplier;

import java.time.LocalDateTime;

public class TimeApplier implements IFieldApplier {

    @Override
    public Object getValue() {
        return LocalDateTime.now();
    }
}
