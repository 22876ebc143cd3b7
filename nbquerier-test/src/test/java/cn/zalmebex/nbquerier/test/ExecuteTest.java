/*
 * Tests the write paths of NbQuerier against tables recreated before each test. Behaviour is
 * checked with raw SQL through the rows and exec helpers of NbTestSupport. Several tests change
 * shared NbQuerierProperties, such as fill strategies, the class cache or the log flag, and
 * restore the old values in finally blocks. This keeps tests independent of run order. EtLog and
 * EtLogSoft map the same et_log table, so one table serves both physical and soft delete.
 */
package cn.zalmebex.nbquerier.test;

import cn.zalmebex.nbquerier.annotation.IgnoreSoftDelete;
import cn.zalmebex.nbquerier.annotation.NbConstraint;
import cn.zalmebex.nbquerier.annotation.NbField;
import cn.zalmebex.nbquerier.annotation.NbOrderField;
import cn.zalmebex.nbquerier.annotation.NbTable;
import cn.zalmebex.nbquerier.annotation.SoftDelete;
import cn.zalmebex.nbquerier.annotation.TableId;
import cn.zalmebex.nbquerier.config.NbQuerierConfiguration;
import cn.zalmebex.nbquerier.config.properties.FillStrategyProperties;
import cn.zalmebex.nbquerier.config.properties.NbQuerierProperties;
import cn.zalmebex.nbquerier.core.components.datasouce.INbDataSource;
import cn.zalmebex.nbquerier.core.components.executor.DefaultNbExecutor;
import cn.zalmebex.nbquerier.core.components.interceptor.components.fill.FillStrategy.FillType;
import cn.zalmebex.nbquerier.core.metedata.INbExecuteBatch;
import cn.zalmebex.nbquerier.core.metedata.QueryValParam;
import cn.zalmebex.nbquerier.core.metedata.custom.BaseCustomEntity;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;
import cn.zalmebex.nbquerier.core.transaction.INbTransaction;
import cn.zalmebex.nbquerier.core.transaction.TransactionIsolationLevel;
import cn.zalmebex.nbquerier.enums.IdType;
import cn.zalmebex.nbquerier.enums.ResultType;
import cn.zalmebex.nbquerier.enums.perm.PermType;
import cn.zalmebex.nbquerier.exceptions.NbSQLExecuteException;
import cn.zalmebex.nbquerier.exceptions.NbSQLMessageException;
import cn.hutool.extra.spring.SpringUtil;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import java.sql.Connection;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 保存, 填充, 更新, 删除, 数据权限, 批量语句, 连接与事务, SQL日志, 校验;
 * 以及 newTx 自动提交、update 交回填充值
 */
class ExecuteTest extends NbTestSupport {

    /**
     * Main write entity. status takes the column default on insert, and sort is a serial column
     * that numbers rows in insert order. A map update nulls remark even without allowSetNull,
     * while note keeps its value. deleteTime makes deletes soft.
     */
    @Data
    @Accessors(chain = true)
    @NbTable("et_item")
    public static class EtItem {
        @TableId(type = IdType.ASSIGN_ID)
        private Long id;
        private String name;
        private Integer qty;
        @NbField(insertDefault = true)
        private String status;
        @NbOrderField
        private Integer sort;
        /**
         * A List<String> stored in a text[] column. update() removes one element with
         * updateRemoveArrayItem.
         */
        private List<String> tags;
        private String note;
        @NbField(updateNull = true)
        private String remark;
        private LocalDateTime deleteTime;
    }

    @Data
    @Accessors(chain = true)
    @NbTable("et_log")
    @IgnoreSoftDelete
    public static class EtLog {
        @TableId(type = IdType.AUTO)
        private Long id;
        private String msg;
    }

    /**
     * Same table as EtLog, but removed_at is declared as the soft-delete column, so delete(2L)
     * sets removed_at and keeps the row.
     */
    @Data
    @NbTable("et_log")
    @SoftDelete("removed_at")
    public static class EtLogSoft {
        @TableId(type = IdType.AUTO)
        private Long id;
        private String msg;
        private LocalDateTime removedAt;
    }

    /**
     * The columns et_created, et_code and et_updated carry no annotations. They are filled only
     * while withFill registers strategies for their names.
     */
    @Data
    @Accessors(chain = true)
    @NbTable("et_fill")
    @IgnoreSoftDelete
    public static class EtFill {
        @TableId(type = IdType.ASSIGN_ID)
        private Long id;
        private String name;
        private LocalDateTime etCreated;
        private Long etCode;
        private LocalDateTime etUpdated;
    }

    /**
     * With PermType.SELF, dataPermission shows that save fills user_id from dataPerm and rejects a
     * different user_id. Queries without dataPerm are rejected.
     */
    @Data
    @Accessors(chain = true)
    @NbTable(value = "et_doc", perm = PermType.SELF)
    @IgnoreSoftDelete
    public static class EtDoc {
        @TableId(type = IdType.AUTO)
        private Long id;
        private Long userId;
        private String title;
    }

    /**
     * Same et_doc table under AUTHORISED. Queries must supply dataScope and see only rows whose
     * user_id is in it.
     */
    @Data
    @NbTable(value = "et_doc", perm = PermType.AUTHORISED)
    @IgnoreSoftDelete
    public static class EtDocAuth {
        @TableId(type = IdType.AUTO)
        private Long id;
        private Long userId;
        private String title;
    }

    @Data
    @Accessors(chain = true)
    @NbTable("et_user")
    @IgnoreSoftDelete
    public static class EtUser {
        @TableId(type = IdType.AUTO)
        private Long id;
        /**
         * The check runs only when validate is switched on for the querier. validation() saves an
         * empty phone through a plain querier without error.
         */
        @NbConstraint(notNull = true, isNullMessage = "手机号不能为空", unique = true, notUniqueMessage = "手机号已被绑定")
        private String phone;
    }

    /**
     * Declares only name. save() passes qty through set("qty", 3), and both values land in
     * et_item.
     */
    @Getter
    @Setter
    public static class EtCustom extends BaseCustomEntity {
        private String name;
    }

    /**
     * Drops all five tables in one statement before recreating them, so serial and bigserial ids
     * restart at 1 in every test. The expected ids below rely on this.
     */
    @BeforeEach
    void tables() {
        exec("DROP TABLE IF EXISTS et_item, et_log, et_fill, et_doc, et_user",
                "CREATE TABLE et_item (id bigint PRIMARY KEY, name text, qty integer, status text DEFAULT 'new', sort serial, tags text[], note text, remark text, delete_time timestamp)",
                "CREATE TABLE et_log (id bigserial PRIMARY KEY, msg text, removed_at timestamp)",
                "CREATE TABLE et_fill (id bigint PRIMARY KEY, name text, et_created timestamp, et_code bigint, et_updated timestamp)",
                "CREATE TABLE et_doc (id bigserial PRIMARY KEY, user_id bigint, title text)",
                "CREATE TABLE et_user (id bigserial PRIMARY KEY, phone text)");
    }

    private static long count(String table) {
        // count(*) is a bigint, so the value comes back as Long under the alias c.
        return (Long) rows("SELECT count(*) AS c FROM " + table).get(0).get("c");
    }

    private static List<Object> column(String sql) {
        // Takes the first value of each row, so the SQL passed in should select a single column.
        return rows(sql).stream().map(r -> r.values().iterator().next()).toList();
    }

    /**
     * 实体/Map/自定义实体保存, insertDefault 与排序字段取 DEFAULT, 超过1000行的批量保存在一个事务中
     */
    @Test
    void save() {
        // Saves three kinds of input, an entity, a plain map and a custom entity, which sort
        // numbers 1, 2 and 3 in that order.
        NbQuerier.table(EtItem.class).save(new EtItem().setName("e").setQty(1));
        NbQuerier.table(EtItem.class).save(new HashMap<>(Map.of("name", "m", "qty", 2)));
        EtCustom custom = new EtCustom();
        custom.setName("c");
        custom.set("qty", 3);
        NbQuerier.table(EtItem.class).save(custom);
        assertEquals(List.of("e", "m", "c"), column("SELECT name FROM et_item ORDER BY sort"));
        assertEquals(List.of(1, 2, 3), column("SELECT qty FROM et_item ORDER BY sort"));
        // status is never set on any of them, so every row gets the column default 'new'.
        assertEquals(List.of("new", "new", "new"), column("SELECT status FROM et_item ORDER BY sort"));
        assertEquals(List.of(1, 2, 3), column("SELECT sort FROM et_item ORDER BY sort"));

        List<EtItem> items = IntStream.range(0, 1500).mapToObj(i -> new EtItem().setName("b" + i)).toList();
        assertEquals(1500, NbQuerier.table(EtItem.class).saveBatch(items));
        assertEquals(1503, count("et_item"));
        // The 1500 batch rows also omit status, so all 1503 rows share the default.
        assertEquals(List.of("new"), column("SELECT DISTINCT status FROM et_item"));
        // AUTO ids are left to bigserial; saveBatch returns the number of rows saved, here 2.
        assertEquals(2, NbQuerier.table(EtLog.class).saveBatch(List.of(new EtLog().setMsg("a"), new EtLog().setMsg("b"))));
        // The map has no key matching a column of et_log, so nothing is left to insert and save
        // refuses.
        assertEquals("保存字段为空", assertThrows(IllegalArgumentException.class,
                () -> NbQuerier.table(EtLog.class).save(new HashMap<>(Map.of("colour", "blue")))).getMessage());
        // 第二组主键重复: 第一组一起回滚
        List<Map<String, Object>> maps = IntStream.range(0, 1500)
                .mapToObj(i -> (Map<String, Object>) new HashMap<String, Object>(Map.of("id", 10L + i % 1499, "name", "x"))).toList();
        // Ids are 10 + i % 1499. Indexes 0 to 1498 give 10 to 1508, and index 1499 repeats 10, so
        // the duplicate lands in the second thousand-row group. The count staying at 1503 shows
        // the first 1000 inserts were rolled back too.
        assertThrows(NbSQLExecuteException.class, () -> NbQuerier.table(EtItem.class).saveBatchMap(maps));
        assertEquals(1503, count("et_item"));
    }

    /**
     * 临时配置填充策略(以非缓存方式解析实体), 结束后恢复
     */
    private static void withFill(Runnable runnable) {
        // The strategies are global, and class caching is switched off so entity metadata is read
        // again with them. Both old values come back in finally, even when the runnable fails.
        NbQuerierProperties props = SpringUtil.getBean(NbQuerierProperties.class);
        List<FillStrategyProperties> old = props.getFillStrategies();
        boolean classCache = props.isClassCache();
        // et_created is filled with a time on save (FILL), and et_code gets a snowflake id on save
        // (COVER). et_updated is filled with a time on update only.
        props.setFillStrategies(List.of(fill("et_created", true, false, FillType.FILL, "timeApplier"),
                fill("et_code", true, false, FillType.COVER, "snowflakeIdApplier"),
                fill("et_updated", false, true, FillType.FILL, "timeApplier")));
        props.setClassCache(false);
        try {
            runnable.run();
        } finally {
            props.setFillStrategies(old);
            props.setClassCache(classCache);
        }
    }

    private static FillStrategyProperties fill(String field, boolean save, boolean update, FillType type, String applier) {
        FillStrategyProperties p = new FillStrategyProperties();
        p.setFieldName(field);
        p.setSaveFill(save);
        p.setUpdateFill(update);
        p.setFillType(type);
        p.setApplier(applier);
        return p;
    }

    /**
     * ASSIGN_ID 雪花主键, 保存时 FILL 总是覆盖、COVER 只填空值, 仅更新填充的字段保存时不填
     */
    @Test
    void fillStrategies() {
        withFill(() -> {
            LocalDateTime old = LocalDateTime.of(2000, 1, 1, 0, 0);
            // Row "a" arrives with et_created in 2000 and et_code 7, while row "b" has both null.
            // The asserts expect a's time replaced and its 7 kept, and both of b's values filled.
            NbQuerier.table(EtFill.class).save(new EtFill().setName("a").setEtCreated(old).setEtCode(7L));
            NbQuerier.table(EtFill.class).save(new EtFill().setId(5L).setName("b"));
            List<EtFill> list = NbQuerier.table(EtFill.class).asc("name").select();
            // asc("name") puts "a" first. Its id was generated by ASSIGN_ID, and the assert only
            // checks that it is large, while "b" keeps its explicit 5.
            assertTrue(list.get(0).getId() > 1_000_000_000L);
            assertEquals(5L, list.get(1).getId());
            assertTrue(list.get(0).getEtCreated().isAfter(old));
            assertNotNull(list.get(1).getEtCreated());
            assertEquals(7L, list.get(0).getEtCode());
            assertTrue(list.get(1).getEtCode() > 1_000_000_000L);
            // et_updated is filled only on update, so it stays null after save.
            assertNull(list.get(0).getEtUpdated());
        });
    }

    /**
     * update 时拦截器填充的值要写进 UPDATE
     */
    @Test
    void updateWritesFilledValues() {
        withFill(() -> {
            NbQuerier.table(EtFill.class).save(new EtFill().setId(1L).setName("a"));
            // Only name is set explicitly. The assert checks that the et_updated value added by
            // the update strategy also reaches the row.
            NbQuerier.table(EtFill.class).where("id", 1L).set("name", "b").update();
            assertNotNull(rows("SELECT et_updated FROM et_fill").get(0).get("et_updated"));
        });
    }

    /**
     * update(map)/allowSetNull, updateById, set, setNull, updateExpr, updateRemoveArrayItem, saveOrUpdate
     */
    @Test
    void update() {
        NbQuerier.table(EtItem.class).save(new EtItem().setId(1L).setName("a").setQty(1).setTags(List.of("x", "y")).setNote("n").setRemark("r"));
        NbQuerier.table(EtItem.class).save(new EtItem().setId(2L).setName("b").setQty(2));
        Map<String, Object> map = new HashMap<>();
        map.put("qty", 5);
        map.put("note", null);
        map.put("remark", null);
        // The map holds qty 5, note null and remark null. qty becomes 5 and note stays "n" because
        // the null is skipped, but remark becomes null because its field has updateNull.
        NbQuerier.table(EtItem.class).where("id", 1L).update(map);
        // The values are compared positionally, in the column order of the SELECT: qty, then note.
        assertEquals(List.of(5, "n"), rows("SELECT qty, note FROM et_item WHERE id = 1").get(0).values().stream().toList());
        assertNull(rows("SELECT remark FROM et_item WHERE id = 1").get(0).get("remark"));
        // With allowSetNull, the same map also writes null into note.
        NbQuerier.table(EtItem.class).where("id", 1L).allowSetNull().update(map);
        assertNull(rows("SELECT note FROM et_item WHERE id = 1").get(0).get("note"));

        // Only name is set on the entity, so qty keeps 2: null fields are not written by
        // updateById.
        NbQuerier.table(EtItem.class).updateById(new EtItem().setId(2L).setName("b2"));
        assertEquals(List.of("b2", 2), rows("SELECT name, qty FROM et_item WHERE id = 2").get(0).values().stream().toList());

        // Starting from qty 5 and tags [x, y], this yields name a2, qty 5 + 3 = 8 and tags [y].
        // The check query also demands status IS NULL.
        NbQuerier.table(EtItem.class).where("id", 1L).set(EtItem::getName, "a2").setNull(EtItem::getStatus)
                .updateExpr("qty=qty+?", QueryValParam.intVal(3)).updateRemoveArrayItem(EtItem::getTags, "x").update();
        assertEquals(List.of("a2", 8, List.of("y")), rows("SELECT name, qty, tags FROM et_item WHERE id = 1 AND status IS NULL")
                .get(0).values().stream().toList());

        // Id 2 exists, so its qty is updated to 9. The next entity has no id, so it is inserted as
        // a new row "c" with sort 3.
        NbQuerier.table(EtItem.class).saveOrUpdate(new EtItem().setId(2L).setQty(9));
        NbQuerier.table(EtItem.class).saveOrUpdate(new EtItem().setName("c"));
        assertEquals(List.of("a2", "b2", "c"), column("SELECT name FROM et_item ORDER BY sort"));
        assertEquals(9, rows("SELECT qty FROM et_item WHERE id = 2").get(0).get("qty"));
    }

    /**
     * 软删除与 withDelete, 无软删除字段的表物理删除, 没有条件不删除
     */
    @Test
    void delete() {
        NbQuerier.table(EtItem.class).save(new EtItem().setId(1L).setName("a"));
        NbQuerier.table(EtItem.class).save(new EtItem().setId(2L).setName("b"));
        // Soft delete returns 1 and hides the row from find. withDelete lifts that filter, and the
        // row's delete_time is set.
        assertEquals(1, NbQuerier.table(EtItem.class).delete(1L));
        assertNull(NbQuerier.table(EtItem.class).where("id", 1L).find());
        assertEquals("a", NbQuerier.table(EtItem.class).withDelete().where("id", 1L).find().getName());
        assertNotNull(rows("SELECT delete_time FROM et_item WHERE id = 1").get(0).get("delete_time"));
        // count skips the soft-deleted row, leaving only "b".
        assertEquals(1, NbQuerier.table(EtItem.class).count());
        // id 1 OR name "b" still counts 1, so the soft-delete filter covers both OR branches.
        // Otherwise the deleted row 1 would be counted too.
        assertEquals(1, NbQuerier.table(EtItem.class).where("id", 1L).or().where("name", "b").count());

        exec("INSERT INTO et_log (msg) VALUES ('a'), ('b')");
        // A delete with no condition is refused both on the soft-delete table and on the physical
        // one.
        assertThrows(IllegalArgumentException.class, () -> NbQuerier.table(EtItem.class).delete());
        assertThrows(IllegalArgumentException.class, () -> NbQuerier.table(EtLog.class).delete());
        assertEquals(1, NbQuerier.table(EtLog.class).where("msg", "a").delete());
        assertEquals(List.of("b"), column("SELECT msg FROM et_log"));
        // Soft deletes keep both et_item rows in the table.
        assertEquals(2, count("et_item"));
        // After the physical delete of "a", only id 2 ("b") remains. EtLogSoft marks it with
        // removed_at instead of removing it.
        assertEquals(1, NbQuerier.table(EtLogSoft.class).delete(2L));
        assertNotNull(rows("SELECT removed_at FROM et_log").get(0).get("removed_at"));
    }

    /**
     * SELF 保存时填入 user_id、查询时必填; AUTHORISED 按 dataScope 过滤
     */
    @Test
    void dataPermission() {
        // dataPerm 1 supplies user_id 1 for the saved row, which has no userId of its own.
        NbQuerier.table(EtDoc.class).dataPerm(1L).save(new EtDoc().setTitle("mine"));
        exec("INSERT INTO et_doc (user_id, title) VALUES (2, 'other'), (3, 'third')");
        assertEquals(List.of(1L), column("SELECT user_id FROM et_doc WHERE title = 'mine'"));
        // The entity's userId 2 conflicts with dataPerm 1, so the save is refused.
        assertThrows(IllegalArgumentException.class, () -> NbQuerier.table(EtDoc.class).dataPerm(1L).save(new EtDoc().setUserId(2L)));
        assertThrows(IllegalArgumentException.class, () -> NbQuerier.table(EtDoc.class).select());
        // Of the three rows, only user_id 1 is visible under dataPerm 1, so find returns "mine".
        assertEquals("mine", NbQuerier.table(EtDoc.class).dataPerm(1L).find().getTitle());
        NbQuerier.table(EtDoc.class).dataPerm(7L).saveBatch(List.of(new EtDoc().setTitle("batch")));
        assertEquals(List.of(7L), column("SELECT user_id FROM et_doc WHERE title = 'batch'"));
        assertThrows(IllegalArgumentException.class, () -> NbQuerier.table(EtDoc.class).dataPerm(7L).saveBatch(List.of(new EtDoc().setUserId(9L))));
        assertEquals("私有表:et_doc,权限值不能为空", assertThrows(IllegalArgumentException.class,
                () -> NbQuerier.table(EtDoc.class).saveBatch(List.of(new EtDoc()))).getMessage());

        assertThrows(IllegalArgumentException.class, () -> NbQuerier.table(EtDocAuth.class).select());
        // Scope [1, 3] keeps user_ids 1 and 3, which ordered by id are "mine" and "third".
        List<EtDocAuth> list = NbQuerier.table(EtDocAuth.class).dataScope(List.<Object>of(1L, 3L)).asc("id").select();
        assertEquals(List.of("mine", "third"), list.stream().map(EtDocAuth::getTitle).toList());
        assertThrows(IllegalArgumentException.class, () -> NbQuerier.table(EtDocAuth.class).dataScope(List.<Long>of())); // 类型化的 List 也走列表重载
        assertEquals("other", NbQuerier.table(EtDocAuth.class).dataScope(2L).find().getTitle());
        // Scope 2 only allows "other", so the OR of the two other titles counts 0. The scope wraps
        // the whole OR, not its last branch.
        assertEquals(0, NbQuerier.table(EtDocAuth.class).dataScope(2L).where("title", "mine").or().where("title", "third").count());
    }

    /**
     * 批量语句在 finish 时一起提交
     */
    @Test
    void batchStatements() {
        exec("INSERT INTO et_log (msg) VALUES ('gone')");
        INbExecuteBatch batch = NbQuerier.startBatch(2);
        for (int i = 0; i < 5; i++) {
            NbQuerier.table(EtLog.class).batch(batch).save(new EtLog().setMsg("m" + i));
        }
        assertEquals(1, NbQuerier.table(EtLog.class).batch(batch).where("msg", "gone").delete());
        // Before finish, et_log still holds only "gone". The five queued inserts are not visible,
        // and the queued delete has not removed the row, even though it reported 1.
        assertEquals(1, count("et_log"));
        batch.finish();
        // After finish all queued statements have run: "gone" is removed and the inserts appear in
        // id order.
        assertEquals(List.of("m0", "m1", "m2", "m3", "m4"), column("SELECT msg FROM et_log ORDER BY id"));
    }

    /**
     * 调用方的连接(不被关闭)、setTx, newExecutor 的 doUpdate/doQuery
     */
    @Test
    void connections() throws Exception {
        NbQuerierConfiguration configuration = SpringUtil.getBean(NbQuerierConfiguration.class);
        try (Connection conn = SpringUtil.getBean(INbDataSource.class).getConnection()) {
            // With autocommit off, both statements on the caller's connection stay uncommitted
            // until conn.commit().
            conn.setAutoCommit(false);
            NbQuerier.table(EtLog.class).setConnection(conn).save(new EtLog().setMsg("a"));
            NbQuerier.table(EtLog.class).setTx(configuration.newTx(conn)).where("msg", "a").set("msg", "b").update();
            // The querier used the caller's connection but left it open.
            assertFalse(conn.isClosed());
            // The separate check sees no row before commit.
            assertEquals(0, count("et_log"));
            conn.commit();
        }
        assertEquals(List.of("b"), column("SELECT msg FROM et_log"));

        List<QueryValParam> params = List.of(QueryValParam.stringVal("c"));
        // #{NB_PARAM_0} binds the first element of params. The update sets the single row "b" to
        // "c".
        assertEquals(1, NbQuerier.newExecutor().doUpdate(null, "UPDATE et_log SET msg = #{NB_PARAM_0}", params));
        assertEquals("c", NbQuerier.newExecutor().doQuery(null, "SELECT msg FROM et_log WHERE msg = #{NB_PARAM_0}", params, ResultType.STRING));

        // A transaction from the factory with isolation NONE. Both saves commit together on
        // tx.commit(), and try-with-resources closes the transaction.
        try (INbTransaction tx = configuration.getTransactionFactory().newTransaction(SpringUtil.getBean(INbDataSource.class), TransactionIsolationLevel.NONE, false)) {
            NbQuerier.table(EtLog.class).setTx(tx).save(new EtLog().setMsg("t1"));
            NbQuerier.table(EtLog.class).setTx(tx).save(new EtLog().setMsg("t2"));
            tx.commit();
        }
        // Ordered by id: the updated row 1, then t1 and t2.
        assertEquals(List.of("c", "t1", "t2"), column("SELECT msg FROM et_log ORDER BY id"));
    }

    /**
     * log-sql 打开时每条语句带值记入日志
     */
    @Test
    void logSql() {
        // Attaches a logback ListAppender to the executor's logger, so the test relies on logback
        // being the slf4j backend. The appender is detached in finally.
        Logger logger = (Logger) LoggerFactory.getLogger(DefaultNbExecutor.class);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        NbQuerierProperties props = SpringUtil.getBean(NbQuerierProperties.class);
        boolean logSql = props.isLogSql();
        try {
            props.setLogSql(true);
            NbQuerier.table(EtLog.class).save(new EtLog().setMsg("logged"));
            NbQuerier.table(EtLog.class).where("msg", "logged").select();
            NbQuerier.table(EtLog.class).save(new EtLog().setMsg("Why? $1"));
        } finally {
            props.setLogSql(logSql);
            logger.detachAppender(appender);
        }
        List<String> logs = appender.list.stream().map(ILoggingEvent::getFormattedMessage).toList();
        // Exactly one entry per statement: two saves and one select, with the values written into
        // the SQL.
        assertEquals(3, logs.size());
        assertTrue(logs.get(0).contains("INSERT INTO et_log (msg) VALUES ('logged')"), logs.get(0));
        assertTrue(logs.get(1).contains("= 'logged'"), logs.get(1));
        // A value containing "?" and "$1" must appear literally in the logged SQL.
        assertTrue(logs.get(2).contains("VALUES ('Why? $1')"), logs.get(2));
        // 无占位符的 ? 语句出错时, 值原样写入错误信息
        assertThrows(NbSQLExecuteException.class, () -> NbQuerier.newExecutor().doUpdate(null, "UPDATE et_log SET msg = ?", List.of(QueryValParam.stringVal("$1"))));
    }

    /**
     * Sets validate on this querier's query info only. Queriers from plain NbQuerier.table stay
     * unvalidated.
     */
    private static NbQuerier<EtUser> validating() {
        NbQuerier<EtUser> querier = NbQuerier.table(EtUser.class);
        querier.getQueryInfo().setValidate(true);
        return querier;
    }

    /**
     * @NbConstraint 非空、唯一在开启校验时拒绝保存/更新
     */
    @Test
    void validation() {
        // Without validation, the empty phone is saved as id 1.
        assertEquals(1, NbQuerier.table(EtUser.class).save(new EtUser().setPhone("")));
        assertEquals("手机号不能为空", assertThrows(NbSQLMessageException.class, () -> validating().save(new EtUser().setPhone(""))).getMessage());
        validating().save(new EtUser().setPhone("1"));
        validating().save(new EtUser().setPhone("2"));
        assertEquals("手机号已被绑定", assertThrows(NbSQLMessageException.class, () -> validating().save(new EtUser().setPhone("1"))).getMessage());
        // Phones are now "" (id 1), "1" (id 2) and "2" (id 3). Setting id 3 to "1" clashes with id
        // 2.
        assertEquals("手机号已被绑定", assertThrows(NbSQLMessageException.class,
                () -> validating().where("id", 3L).set("phone", "1").update()).getMessage());
        // Id 2 already has phone "1". Writing the same value succeeds, so the uniqueness check
        // ignores the row being updated.
        assertEquals(1, validating().updateById(new EtUser().setId(2L).setPhone("1")));
        assertEquals(List.of("", "1", "2"), column("SELECT phone FROM et_user ORDER BY id"));
    }
}
