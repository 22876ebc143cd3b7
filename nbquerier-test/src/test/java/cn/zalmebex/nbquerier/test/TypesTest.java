/*
 * Covers how column types round-trip: arrays, jsonb objects and lists, an INbEnum stored by its
 * value, timestamps, booleans and decimals. It also covers custom map-like entities,
 * runtime-defined tables with $json conditions, schema routing and a second data source. Each test
 * starts from ty_item and ty_custom rebuilt by tables, with two seeded items, and an empty copy of
 * ty_item in schema ty_s. runtimeTable describes ty_item without an entity class, and the
 * schema-route test swaps the shared configuration's route and restores it afterwards.
 */
package cn.zalmebex.nbquerier.test;

import cn.zalmebex.nbquerier.annotation.IgnoreSoftDelete;
import cn.zalmebex.nbquerier.annotation.NbField;
import cn.zalmebex.nbquerier.annotation.NbTable;
import cn.zalmebex.nbquerier.annotation.TableId;
import cn.zalmebex.nbquerier.config.NbQuerierConfiguration;
import cn.zalmebex.nbquerier.core.components.route.ISchemaRoute;
import cn.zalmebex.nbquerier.core.components.type.NbQueryType;
import cn.zalmebex.nbquerier.core.metedata.InputNbField;
import cn.zalmebex.nbquerier.core.metedata.InputNbTable;
import cn.zalmebex.nbquerier.core.metedata.custom.BaseCustomEntity;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;
import cn.zalmebex.nbquerier.core.type.JsonNbType;
import cn.zalmebex.nbquerier.core.type.JsonPropVO;
import cn.zalmebex.nbquerier.enums.INbEnum;
import cn.zalmebex.nbquerier.enums.IdType;
import cn.zalmebex.nbquerier.enums.QueryRuleEnum;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 列类型(数组、json、INbEnum、日期/布尔/小数), 自定义实体, 运行时表与路由; 以及 $json 数组查询的参数
 */
class TypesTest extends NbTestSupport {

    /**
     * Stored by its value, so ON is written as "on", as jsonEnumAndScalarColumns shows.
     */
    @Getter
    public enum TyStatus implements INbEnum<String> {
        ON("on"), OFF("off");
        private final String value;

        TyStatus(String value) {
            this.value = value;
        }
    }

    /**
     * Saved as a jsonb object, or as an array element in infos. Both checks below look only at
     * name.
     */
    @Data
    public static class TyInfo implements JsonPropVO {
        private String name;
        private Integer level;
        private Integer maxLevel;

        public boolean isEmpty() {
            return name == null;
        }

        public boolean checkNotEmpty() {
            return name != null;
        }
    }

    /**
     * One field for each column kind in ITEM_SQL. The Lists become Postgres arrays, while TyInfo,
     * List of TyInfo and Map become jsonb.
     */
    @Data
    @Accessors(chain = true)
    @NbTable("ty_item")
    @IgnoreSoftDelete
    public static class TyItem {
        @TableId(type = IdType.AUTO)
        private Long id;
        private List<String> tags;
        private List<Long> codes;
        private List<Integer> nums;
        private TyInfo info;
        private List<TyInfo> infos;
        private Map<String, Object> extra;
        private TyStatus status;
        private LocalDateTime created;
        private Boolean active;
        /**
         * Declared DECIMAL explicitly for the numeric(10,2) column.
         */
        @NbField(type = NbQueryType.DECIMAL)
        private BigDecimal price;
    }

    /**
     * A custom entity carries its declared fields plus extra keys such as note, set and read
     * through its map-style methods.
     */
    @Data
    @EqualsAndHashCode(callSuper = false)
    public static class TyCustom extends BaseCustomEntity {
        @TableId(type = IdType.AUTO)
        private Long id;
        private String name;
    }

    /**
     * Has a primitive int field, so removing the key resets it to 0 instead of null.
     */
    @Getter
    @Setter
    public static class TyCounter extends BaseCustomEntity {
        private int hits;
    }

    /**
     * The ds attribute sends this table's statements to the ty_other database.
     */
    @Data
    @NbTable(value = "ty_remote", ds = "ty_other")
    @IgnoreSoftDelete
    public static class TyRemote {
        @TableId(type = IdType.AUTO)
        private Long id;
        private String name;
    }

    @Autowired
    NbQuerierConfiguration configuration;

    /**
     * The same template builds public.ty_item and ty_s.ty_item, so routed queries find identical
     * columns.
     */
    static final String ITEM_SQL = "CREATE TABLE %s (id bigserial PRIMARY KEY, tags text[], codes bigint[], nums integer[], info jsonb, "
            + "infos jsonb, extra jsonb, status text, created timestamp, active bool, price numeric(10,2))";

    @BeforeEach
    void tables() {
        // CASCADE drops any ty_s tables left over from earlier runs, so CREATE SCHEMA does not
        // fail.
        exec("DROP TABLE IF EXISTS ty_item", String.format(ITEM_SQL, "ty_item"),
                "DROP TABLE IF EXISTS ty_custom", "CREATE TABLE ty_custom (id bigserial PRIMARY KEY, name text, note text)",
                "DROP SCHEMA IF EXISTS ty_s CASCADE", "CREATE SCHEMA ty_s", String.format(ITEM_SQL, "ty_s.ty_item"));
        // a has level 1 and maxLevel 10; b has level 5 and maxLevel 50.
        TyInfo a = info("a", 1), b = info("b", 5);
        NbQuerier.table(TyItem.class).save(new TyItem().setTags(List.of("x", "y")).setCodes(List.of(1L, 2L)).setNums(List.of(7))
                .setInfo(a).setInfos(List.of(a, b)).setExtra(Map.of("k", 1)).setStatus(TyStatus.ON)
                .setCreated(LocalDateTime.of(2024, 5, 6, 7, 8, 9)).setActive(true).setPrice(new BigDecimal("12.50")));
        // Item 2 has empty tags and nums, codes [3], info b, infos [b], no extra, status OFF and
        // no created time.
        NbQuerier.table(TyItem.class).save(new TyItem().setTags(List.of()).setCodes(List.of(3L)).setNums(List.of())
                .setInfo(b).setInfos(List.of(b)).setStatus(TyStatus.OFF).setActive(false).setPrice(new BigDecimal("0.25")));
    }

    static TyInfo info(String name, int level) {
        TyInfo i = new TyInfo();
        i.setName(name);
        i.setLevel(level);
        // maxLevel is derived as ten times the level; for example, level 5 gives 50.
        i.setMaxLevel(level * 10);
        return i;
    }

    static List<Long> ids(NbQuerier<?> q) {
        // Ids are read through Number, so the helper works whichever integer type the map holds,
        // and asc("id") fixes the order.
        return q.asc("id").selectMap().stream().map(m -> ((Number) m.get("id")).longValue()).collect(Collectors.toList());
    }

    @Test
    void arrayColumns() {
        TyItem one = NbQuerier.table(TyItem.class).where("id", 1L).find();
        assertEquals(List.of("x", "y"), one.getTags());
        assertEquals(List.of(1L, 2L), one.getCodes());
        assertEquals(List.of(7), one.getNums());
        // Only item 1's tags contain x.
        assertEquals(List.of(1L), ids(NbQuerier.table(TyItem.class).where("tags", QueryRuleEnum.ANY, "x")));
        // NOT_ANY keeps rows whose array lacks 1L: item 2 with [3].
        assertEquals(List.of(2L), ids(NbQuerier.table(TyItem.class).where("codes", QueryRuleEnum.NOT_ANY, 1L)));
        // Intersection with [2, 3] matches both rows: item 1 has 2 and item 2 has 3.
        assertEquals(List.of(1L, 2L), ids(NbQuerier.table(TyItem.class).where("codes", QueryRuleEnum.INTERS, List.of(2L, 3L))));
        // Only item 2 was saved with an empty nums list.
        assertEquals(List.of(2L), ids(NbQuerier.table(TyItem.class).where("nums", QueryRuleEnum.EMPTY, null)));
        assertEquals(List.of(1L), ids(NbQuerier.table(TyItem.class).where("tags", QueryRuleEnum.NOT_EMPTY, null)));
        // Removing x from {x,y} leaves {y}.
        NbQuerier.table(TyItem.class).where("id", 1L).updateRemoveArrayItem(TyItem::getTags, "x").update();
        assertEquals("{y}", rows("select tags::text t from ty_item where id = 1").get(0).get("t"));
    }

    @Test
    void jsonEnumAndScalarColumns() {
        // Checks what the database stored: jsonb object, array and object, with the enum written
        // as its value "on".
        Map<String, Object> row = rows("select jsonb_typeof(info) i, jsonb_typeof(infos) l, jsonb_typeof(extra) m, status "
                + "from ty_item where id = 1").get(0);
        assertEquals(Map.of("i", "object", "l", "array", "m", "object", "status", "on"), row);
        TyItem one = NbQuerier.table(TyItem.class).where("id", 1L).find();
        // TyInfo equality comes from @Data, so every field is compared, including the derived
        // maxLevel.
        assertEquals(info("a", 1), one.getInfo());
        assertEquals(List.of(info("a", 1), info("b", 5)), one.getInfos());
        assertEquals(1, ((Number) one.getExtra().get("k")).intValue());
        assertEquals(LocalDateTime.of(2024, 5, 6, 7, 8, 9), one.getCreated());
        assertEquals(true, one.getActive());
        assertEquals(TyStatus.ON, one.getStatus());
        // compareTo is used because 12.50 read back from numeric(10,2) differs in scale from 12.5
        // under equals.
        assertEquals(0, new BigDecimal("12.5").compareTo(one.getPrice()));
        assertEquals(List.of(2L), ids(NbQuerier.table(TyItem.class).where("status", TyStatus.OFF)));
        // The name string "OFF" matches the same row as the enum, although the column holds "off".
        assertEquals(List.of(2L), ids(NbQuerier.table(TyItem.class).where("status", "OFF")));
        assertEquals(List.of(2L), ids(NbQuerier.table(TyItem.class).where("active", false)));
        assertEquals(List.of(1L), ids(NbQuerier.table(TyItem.class).where("price", QueryRuleEnum.GT, 1)));
        // The string is compared as a timestamp; item 2 has a null created time and is excluded.
        assertEquals(List.of(1L), ids(NbQuerier.table(TyItem.class).where("created", QueryRuleEnum.GE, "2024-05-06 00:00:00")));
    }

    /**
     * Describes ty_item at runtime. info is a single JSON object, infos is a JSON array of TyInfo,
     * and pkName lets wherePk find the key.
     */
    static InputNbTable runtimeTable() {
        return new InputNbTable("ty_item", List.of(
                new InputNbField().setName("id").setQueryType(NbQueryType.LONG),
                new InputNbField().setName("status").setQueryType(NbQueryType.TEXT),
                new InputNbField().setName("info").setQueryType(new JsonNbType(false, TyInfo.class)),
                new InputNbField().setName("infos").setQueryType(new JsonNbType(true, TyInfo.class)))).setPkName("id");
    }

    @Test
    void runtimeTableJsonSchemaAndDataSource() {
        // Only item 2's info object has name b.
        assertEquals(List.of(2L), ids(NbQuerier.table(runtimeTable()).whereQrs("{\"info\": {\"$json\": {\"name\": \"b\"}}}")));
        // For the array column, a row matches when any element matches: item 1 has a at level 1;
        // item 2 has only b at level 5.
        assertEquals(List.of(1L), ids(NbQuerier.table(runtimeTable()).whereQrs("{\"infos\": {\"$json\": {\"level$lt\": 3}}}")));
        // json 属性按保存时的 Java 名(maxLevel)查询; InputNbTable 的 pkName
        assertEquals(List.of(2L), ids(NbQuerier.table(runtimeTable()).whereQrs("{\"info\": {\"$json\": {\"maxLevel$gt\": 20}}}")));
        // Item 1 holds a with maxLevel 10; item 2's only element has maxLevel 50.
        assertEquals(List.of(1L), ids(NbQuerier.table(runtimeTable()).whereQrs("{\"infos\": {\"$json\": {\"maxLevel$lt\": 30}}}")));
        assertEquals(List.of(2L), ids(NbQuerier.table(runtimeTable()).wherePk(2L)));
        // tableSchema 与 ISchemaRoute
        NbQuerier.table(runtimeTable()).tableSchema("ty_s").save(Map.of("status", "s1", "infos", List.of(info("c", 2))));
        ISchemaRoute old = configuration.getSchemaRoute();
        // The route now returns ty_s for every table. The finally block puts the old route back,
        // because the configuration is shared with every other test.
        configuration.setSchemaRoute(t -> "ty_s");
        try {
            assertEquals(List.of("s1"), NbQuerier.table(TyItem.class).column("status"));
            // json 数组伪表 jsonb_array_elements 不走 schema 路由
            assertEquals(List.of("s1"), NbQuerier.table(runtimeTable()).whereQrs("{\"infos\": {\"$json\": {\"level$lt\": 3}}}").column("status"));
        } finally {
            configuration.setSchemaRoute(old);
        }
        // @NbTable(ds) 经 switchDataSource 连接另一数据库
        if (rows("select 1 from pg_database where datname = 'ty_other'").isEmpty()) {
            exec("CREATE DATABASE ty_other");
        }
        // The named data source runs both statements in one call, so ty_remote is reset on each
        // run.
        NbQuerier.newExecutor().doUpdate("ty_other", "DROP TABLE IF EXISTS ty_remote; CREATE TABLE ty_remote (id bigserial PRIMARY KEY, name text)", null);
        TyRemote remote = new TyRemote();
        remote.setName("far");
        NbQuerier.table(TyRemote.class).save(remote);
        assertEquals("far", NbQuerier.table(TyRemote.class).find().getName()); // 库 test 中没有 ty_remote
    }

    @Test
    void customEntity() throws Exception {
        InputNbTable table = new InputNbTable("ty_custom", List.of(new InputNbField().setName("id").setQueryType(NbQueryType.LONG),
                new InputNbField().setName("name").setQueryType(NbQueryType.TEXT), new InputNbField().setName("note").setQueryType(NbQueryType.TEXT)));
        TyCustom n = new TyCustom();
        n.setName("n1");
        // note is not a declared field; it is stored as an extra key and still written to its
        // column.
        n.set("note", "kept");
        NbQuerier.table(table, TyCustom.class).save((BaseCustomEntity) n);
        // The saved row holds both the declared name and the extra note.
        assertEquals(List.of(Map.of("name", "n1", "note", "kept")), rows("select name, note from ty_custom"));
        TyCustom c = NbQuerier.table(table, TyCustom.class).find();
        assertEquals("n1", c.getName());
        assertEquals("kept", c.get("note"));
        // Serializing flattens declared fields and extra keys into one JSON object; Jackson reads
        // the id back as Integer 1.
        assertEquals(Map.of("id", 1, "name", "n1", "note", "kept"), new ObjectMapper().readValue(new ObjectMapper().writeValueAsString(c), Map.class));
        // Map 方法: keySet 不含内部字段; 下划线键放入后可取出、删除; 基本类型属性删除后为默认值
        assertEquals(Set.of("id", "name", "note"), c.keySet());
        c.put("extra_tag", "t");
        assertEquals("t", c.get((Object) "extra_tag"));
        // remove returns the stored value and drops the key.
        assertEquals("t", c.remove("extra_tag"));
        TyCounter counter = new TyCounter();
        counter.setHits(3);
        assertEquals(3, counter.remove("hits"));
        assertEquals(0, counter.getHits());
    }

    /**
     * $json 数组查询不是第一个条件时, 子查询参数编号不与外层冲突
     */
    @Test
    void jsonArrayQrsAfterOtherCondition() {
        // Only item 1 has both status on and an infos element named b above level 3; item 2 also
        // has b at level 5 but its status is off.
        assertEquals(List.of(1L), ids(NbQuerier.table(runtimeTable()).where("status", "on")
                .whereQrs("{\"infos\": {\"$json\": {\"level$gt\": 3, \"name\": \"b\"}}}")));
    }
}
