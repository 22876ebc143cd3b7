package cn.zalmebex.nbquerier.test;

import cn.zalmebex.nbquerier.config.NbQuerierConfigFactory;
import cn.zalmebex.nbquerier.config.NbQuerierConfiguration;
import cn.zalmebex.nbquerier.core.components.builder.INbQueryBuilder;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;
import cn.zalmebex.nbquerier.enums.ResultType;
import cn.hutool.extra.spring.SpringUtil;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 任务1: 上下文启动并连上 PostgreSQL
 */
@SpringJUnitConfig(NbQuerierContextBootstrapper.class)
class StartTest {

    @Autowired
    NbQuerierConfiguration configuration;

    @Test
    void contextWiresAndReachesPostgres() {
        assertSame(configuration, NbQuerierConfigFactory.INSTANCE.getConfiguration());
        assertSame(configuration.getNbQueryBuilder(), SpringUtil.getBean(INbQueryBuilder.class));
        List<Map<String, Object>> rows = NbQuerier.newExecutor().doQuery(null, "select current_database() as db", null, ResultType.LIST);
        assertEquals("test", rows.get(0).get("db"));
    }
}
