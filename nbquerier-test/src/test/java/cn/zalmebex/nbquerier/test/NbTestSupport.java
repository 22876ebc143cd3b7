/*
 * Gives every test here one shared Spring context and two raw-SQL helpers. exec sets up tables and
 * data, and rows reads back what the library wrote, each through a new executor.
 */
package cn.zalmebex.nbquerier.test;

import cn.zalmebex.nbquerier.core.querier.NbQuerier;
import cn.zalmebex.nbquerier.enums.ResultType;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * 测试基类: 所有测试共用一个由 NbQuerierContextBootstrapper 启动的上下文
 */
@SpringJUnitConfig(NbQuerierContextBootstrapper.class)
public abstract class NbTestSupport {

    /**
     * 直接执行语句(建表、造数据)
     */
    protected static void exec(String... sqls) {
        for (String sql : sqls) {
            // A null data source name targets the default database.
            NbQuerier.newExecutor().doUpdate(null, sql, null);
        }
    }

    /**
     * 直接查询, 用于核对库中数据
     */
    protected static List<LinkedHashMap<String, Object>> rows(String sql) {
        // Each row is a LinkedHashMap keyed by the column label.
        return NbQuerier.newExecutor().doQuery(null, sql, null, ResultType.LIST);
    }
}
