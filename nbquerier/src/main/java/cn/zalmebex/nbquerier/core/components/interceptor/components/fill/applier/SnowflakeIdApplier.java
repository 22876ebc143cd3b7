/*
 * A fill applier that returns the next id from the injected Hutool Snowflake on each call, as a
 * long boxed to Object.
 */
package cn.zalmebex.nbquerier.core.components.interceptor.components.fill.applier;

import cn.zalmebex.nbquerier.core.components.interceptor.components.fill.IFieldApplier;
import cn.hutool.core.lang.Snowflake;

public class SnowflakeIdApplier implements IFieldApplier {

    final Snowflake snowflake;

    public SnowflakeIdApplier(Snowflake snowflake) {
        this.snowflake = snowflake;
    }

    @Override
    public Object getValue() {
        return snowflake.nextId();
    }
}
