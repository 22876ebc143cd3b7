/*
 * Enum singleton for the active configuration; the field stays null until auto-configuration sets
 * it.
 */
package cn.zalmebex.nbquerier.config;

import lombok.Getter;
import lombok.Setter;

/**
 * 持有当前生效的 {@link NbQuerierConfiguration}, 由自动配置在创建配置时写入
 */
public enum NbQuerierConfigFactory {

    INSTANCE;

    @Getter
    @Setter
    private NbQuerierConfiguration configuration;
}
