/*
 * Runs saves and queries against two databases named by full JDBC URLs in @NbTable ds. Each test
 * switches the shared dbType in NbQuerierProperties to the dialect under test and restores the
 * previous value in finally, so later tests keep the configured dialect even if an assertion
 * fails. Each test first drops and recreates its table through execOn, using the URL as the data
 * source name.
 */
package cn.zalmebex.nbquerier.test;

import cn.zalmebex.nbquerier.annotation.IgnoreSoftDelete;
import cn.zalmebex.nbquerier.annotation.NbTable;
import cn.zalmebex.nbquerier.config.properties.NbQuerierProperties;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;
import cn.zalmebex.nbquerier.enums.DbType;
import cn.zalmebex.nbquerier.exceptions.NbSQLMessageException;
import lombok.Data;
import lombok.experimental.Accessors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * MYSQL 方言(本机 MariaDB) 与 PG_NG(pgjdbc-ng 驱动) 的 JSON 绑定
 */
class DialectTest extends NbTestSupport {

    /**
     * User credentials travel in the URL query, because TestDataSource treats a name starting with
     * jdbc: as a complete URL with no separate user or password.
     */
    static final String MARIA = "jdbc:mariadb://127.0.0.1:3306/test?user=root";

    static final String PG_NG = "jdbc:pgsql://127.0.0.1:5432/test?user=postgres";

    @Data
    @Accessors(chain = true)
    @IgnoreSoftDelete
    @NbTable(value = "dt_item", ds = MARIA)
    public static class DtItem {
        private Long id;
        private String name;
        private Boolean show;
        private Map<String, Object> meta;
        private Integer qty;
    }

    @Data
    @Accessors(chain = true)
    @IgnoreSoftDelete
    @NbTable(value = "dt_doc", ds = PG_NG)
    public static class DtDoc {
        private Long id;
        private Map<String, Object> meta;
        private Integer order;
    }

    @Autowired
    NbQuerierProperties properties;

    /**
     * Runs each statement in its own doUpdate call, in argument order, so a DROP listed first runs
     * before the CREATE.
     */
    private static void execOn(String ds, String... sqls) {
        for (String sql : sqls) {
            NbQuerier.newExecutor().doUpdate(ds, sql, null);
        }
    }

    @Test
    void mysqlOnMariadb() {
        execOn(MARIA, "DROP TABLE IF EXISTS dt_item",
                "CREATE TABLE dt_item (id bigint PRIMARY KEY, name varchar(20), `show` boolean, meta json, qty int NOT NULL)");
        DbType old = properties.getDbType();
        properties.setDbType(DbType.MYSQL);
        try {
            // MYSQL 的 json 值绑定序列化后的文本(Map 无法绑定)
            for (long i = 1; i <= 5; i++) {
                NbQuerier.table(DtItem.class).save(new DtItem().setId(i).setName("n" + i).setShow(i % 2 == 0).setMeta(Map.of("k", i)).setQty(1));
            }
            // 第2页, 每页2条: LIMIT 2,2; show 是 MySQL 关键字, 需加 ` 才能保存和查询
            NbQuerier<DtItem> querier = NbQuerier.table(DtItem.class).asc("id").page(2, 2);
            // Page 2 with size 2 skips 2 rows. The MySQL form LIMIT offset,count therefore ends
            // the SQL with LIMIT 2,2 and returns ids 3 and 4 of 1 to 5.
            assertTrue(querier.buildQuerySql().endsWith("LIMIT 2,2"));
            List<DtItem> page = querier.select();
            assertEquals(List.of(3L, 4L), page.stream().map(DtItem::getId).toList());
            // Id 4 was saved with show set from 4 % 2 == 0, which is true. Its meta map
            // round-trips from the json column as a number under "k".
            assertEquals(true, page.get(1).getShow());
            assertEquals(4, ((Number) page.get(1).getMeta().get("k")).intValue());
            // qty is NOT NULL in the table and this item leaves it null. The expected message
            // names the field, coming from NbSQLMessageException rather than a raw driver error.
            NbSQLMessageException e = assertThrows(NbSQLMessageException.class,
                    () -> NbQuerier.table(DtItem.class).save(new DtItem().setId(9L).setName("x")));
            assertEquals("字段:qty为必填项", e.getMessage());
            // lock() 与 page() 同用时 FOR UPDATE 须在 LIMIT 之后
            assertEquals(List.of(1L, 2L), NbQuerier.table(DtItem.class).asc("id").lock().page(1, 2).select().stream().map(DtItem::getId).toList());
            // exist() is combined with lock() on a single-row condition, so the locked form must
            // also work outside paging.
            assertTrue(NbQuerier.table(DtItem.class).where("id", 1L).lock().exist());
        } finally {
            properties.setDbType(old);
        }
    }

    @Test
    void pgNgJson() {
        execOn(PG_NG, "DROP TABLE IF EXISTS dt_doc", "CREATE TABLE dt_doc (id bigint PRIMARY KEY, meta jsonb, \"order\" int)");
        DbType old = properties.getDbType();
        properties.setDbType(DbType.PG_NG);
        try {
            // The meta map goes into a jsonb column and is read back by find, returning "b" under
            // key "a".
            NbQuerier.table(DtDoc.class).save(new DtDoc().setId(1L).setMeta(Map.of("a", "b")).setOrder(3));
            assertEquals("b", NbQuerier.table(DtDoc.class).where("id", 1L).find().getMeta().get("a"));
            assertEquals(3, NbQuerier.table(DtDoc.class).where("id", 1L).find().getOrder()); // PG_NG 关键字 order 加引号
            NbQuerier.table(DtDoc.class).saveBatch(List.of(new DtDoc().setId(2L).setOrder(4))); // 批量保存的列名同样加引号
            assertEquals(4, NbQuerier.table(DtDoc.class).where("id", 2L).find().getOrder());
        } finally {
            properties.setDbType(old);
        }
    }
}
