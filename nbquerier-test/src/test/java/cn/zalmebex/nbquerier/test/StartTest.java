/*
 * Confirms that the shared context starts. The injected configuration must be the same instance
 * that the factory singleton holds, its query builder must be the Spring bean, and raw queries
 * must reach a database named test.
 */
package cn.zalmebex.nbquerier.test;

import cn.zalmebex.nbquerier.config.NbQuerierConfigFactory;
import cn.zalmebex.nbquerier.config.NbQuerierConfiguration;
import cn.zalmebex.nbquerier.core.components.builder.INbQueryBuilder;
import cn.hutool.extra.spring.SpringUtil;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 上下文启动并连上 PostgreSQL
 */
class StartTest extends NbTestSupport {

    @Autowired
    NbQuerierConfiguration configuration;

    @Test
    void contextWiresAndReachesPostgres() {
        // assertSame checks identity, so a second configuration instance would fail here even if
        // it were equal.
        assertSame(configuration, NbQuerierConfigFactory.INSTANCE.getConfiguration());
        assertSame(configuration.getNbQueryBuilder(), SpringUtil.getBean(INbQueryBuilder.class));
        assertEquals("test", rows("select current_database() as db").get(0).get("db"));
    }
}
