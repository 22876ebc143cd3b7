/*
 * Tests read-side features on jq_* tables that are recreated before each test. These include joins
 * through @TableFk, ON text, lambdas and subqueries, derived and nested queries, qrs filters,
 * result callbacks, a view and parameter order across subqueries. JqUser, JqUserSorted and
 * JqMember all map jq_user, each isolating different annotations. At setup, dept 4 "old" and user
 * 6 "gus" get a delete_time, so default queries skip them. Most expected lists depend on that.
 */
package cn.zalmebex.nbquerier.test;

import cn.zalmebex.nbquerier.annotation.IgnoreSoftDelete;
import cn.zalmebex.nbquerier.annotation.NbField;
import cn.zalmebex.nbquerier.annotation.NbOrderField;
import cn.zalmebex.nbquerier.annotation.NbTable;
import cn.zalmebex.nbquerier.annotation.NbView;
import cn.zalmebex.nbquerier.annotation.TableFk;
import cn.zalmebex.nbquerier.annotation.TableId;
import cn.zalmebex.nbquerier.annotation.TableJoin;
import cn.zalmebex.nbquerier.core.metedata.QueryItem;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;
import cn.zalmebex.nbquerier.exceptions.NbSQLMessageException;
import cn.zalmebex.nbquerier.toolkit.FieldParseUtils;
import cn.hutool.json.JSONObject;
import lombok.Data;
import lombok.experimental.Accessors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 连表, 派生/嵌套查询, qrs 表达式, 结果回调, 视图, connectParam
 */
class JoinQueryTest extends NbTestSupport {

    /**
     * users and userCount are not columns. They are filled only by withMany and withManyCount in
     * derivedQueries.
     */
    @Data
    @Accessors(chain = true)
    @NbTable("jq_dept")
    public static class JqDept {
        @TableId
        private Long id;
        private String name;
        private LocalDateTime deleteTime;
        @NbField(exist = false)
        private List<JqUser> users;
        @NbField(exist = false)
        private Integer userCount;
    }

    @Data
    @Accessors(chain = true)
    @NbTable("jq_user")
    public static class JqUser {
        @TableId
        private Long id;
        private String name;
        /**
         * This foreign key lets leftJoin(JqDept.class) build u.dept_id = d.id without ON text, and
         * also lets a join from the dept side find it.
         */
        @TableFk(JqDept.class)
        private Long deptId;
        private Integer score;
        private LocalDateTime deleteTime;
        @NbField(exist = false)
        private JqDept dept;
    }

    @Data
    @NbTable("jq_user")
    public static class JqUserSorted {
        @TableId
        private Long id;
        private String name;
        @NbOrderField
        private Integer score;
        private LocalDateTime deleteTime;
    }

    /**
     * jq_task has no delete_time, hence IgnoreSoftDelete. userId links it to JqUser, so tasks can
     * be reached through a chain of joins.
     */
    @Data
    @NbTable("jq_task")
    @IgnoreSoftDelete
    public static class JqTask {
        @TableId
        private Long id;
        private String title;
        @TableFk(JqUser.class)
        private Long userId;
    }

    /**
     * id is declared only here. joins() checks that JqTeam::getId resolves against JqTeam's table,
     * not this parent.
     */
    @Data
    public static class JqBase {
        @TableId
        private Long id;
    }

    @Data
    @NbTable("jq_dept")
    @IgnoreSoftDelete
    public static class JqTeam extends JqBase {
        private String name;
    }

    @Data
    @NbTable("jq_user")
    @IgnoreSoftDelete
    public static class JqMember extends JqBase {
        private Long deptId;
    }

    /**
     * The master alias u and join alias d are fixed by the annotation. deptName is filled from
     * d.name AS dept_name in the test's field list.
     */
    @Data
    @NbView(masterTable = JqUser.class, alias = "u", joins = @TableJoin(alias = "d", joinTable = JqDept.class))
    public static class JqUserView {
        private Long id;
        private String name;
        private String deptName;
    }

    @BeforeEach
    void tables() {
        // gus and old are marked deleted with now(), while all other rows stay live.
        exec("DROP TABLE IF EXISTS jq_user", "DROP TABLE IF EXISTS jq_dept", "DROP TABLE IF EXISTS jq_task",
                "CREATE TABLE jq_task (id bigint PRIMARY KEY, title text, user_id bigint)",
                "INSERT INTO jq_task VALUES (1,'fix',3),(2,'doc',1)",
                "CREATE TABLE jq_dept (id bigint PRIMARY KEY, name text, delete_time timestamp)",
                "CREATE TABLE jq_user (id bigint PRIMARY KEY, name text, dept_id bigint, score integer, delete_time timestamp)",
                "INSERT INTO jq_dept VALUES (1,'dev',null),(2,'ops',null),(3,'hr',null),(4,'old',now())",
                "INSERT INTO jq_user VALUES (1,'ann',1,90,null),(2,'bob',1,70,null),(3,'cat',2,80,null),"
                        + "(4,'dan',3,60,null),(5,'eve',3,75,null),(6,'gus',4,99,now())");
    }

    private static List<Object> col(List<? extends Map<String, Object>> rows, String key) {
        return rows.stream().map(r -> r.get(key)).toList();
    }

    private static List<String> names(List<JqUser> users) {
        return users.stream().map(JqUser::getName).toList();
    }

    @Test
    void joins() {
        // @TableFk: 主表外键 -> 连表主键 (条件字段属于连表), 以及连表外键 -> 主表主键
        assertEquals(List.of("dev", "dev", "hr", "hr"), col(NbQuerier.table(JqUser.class, "u").leftJoin(JqDept.class, "d")
                .field("u.name, d.name dept_name").where("d.name", "<>", "ops").asc("u.id").selectMap(), "dept_name"));
        // Live users ordered by id are ann and bob (dev), cat (ops), and dan and eve (hr).
        // Excluding ops gives dev, dev, hr, hr, while joining from the dept side lists all five
        // users.
        assertEquals(List.of("ann", "bob", "cat", "dan", "eve"), col(NbQuerier.table(JqDept.class, "d").leftJoin(JqUser.class, "u")
                .field("d.name, u.name AS sales_rep").asc("u.id").selectMap(), "sales_rep"));
        // lambda 字段连表 + alias.*
        List<LinkedHashMap<String, Object>> rows = NbQuerier.table(JqUser.class, "u").leftJoin(JqDept.class, "d", JqDept::getId, JqUser::getDeptId)
                .field("d.*").where("u.id", 3L).selectMap();
        // d.* returns only jq_dept's columns, in table order.
        assertEquals(List.of("id", "name", "delete_time"), new ArrayList<>(rows.get(0).keySet()));
        assertEquals("ops", rows.get(0).get("name"));
        // 主表无别名; 继承自公共父类的 getter 取 lambda 自身的类
        assertEquals(List.of("ops"), NbQuerier.table(JqUser.class).leftJoin(JqDept.class, "d").where("score", 80).column("d.name"));
        // Member 3 has dept_id 2, which is team "ops".
        assertEquals(List.of("ops"), NbQuerier.table(JqMember.class, "m").leftJoin(JqTeam.class, "t", JqTeam::getId, JqMember::getDeptId)
                .where("m.id", 3L).column("t.name"));
        // 经先连的表找到外键, 两个方向
        assertEquals(List.of("fix"), NbQuerier.table(JqDept.class, "d").leftJoin(JqUser.class, "u").leftJoin(JqTask.class, "t")
                .where("d.id", 2L).asc("t.id").column("t.title"));
        assertEquals(List.of("dev"), NbQuerier.table(JqTask.class, "t").leftJoin(JqUser.class, "u").leftJoin(JqDept.class, "d")
                .where("t.id", 2L).column("d.name"));
        // ON 文本
        assertEquals(Arrays.asList("dev", "dev", "ops", null, null), col(NbQuerier.table(JqUser.class, "u")
                .leftJoin(JqDept.class, "d", "d.id=u.dept_id and d.name<>'hr'").field("d.name dname").asc("u.id").selectMap(), "dname"));
        // ! 排除字段
        assertEquals(List.of("id", "name", "dept_id", "delete_time"), new ArrayList<>(NbQuerier.table(JqUser.class).field("!score").where("id", 1L).selectMap().get(0).keySet()));
        // 子查询连表(参数并入外层) 与 lateral
        assertEquals(Arrays.asList("dev", "dev", null, null), col(NbQuerier.table(JqUser.class, "u")
                .leftJoin(NbQuerier.table(JqDept.class).where("name", "dev"), "sd", "sd.id=u.dept_id")
                .where("u.score", ">", 65).field("u.name, sd.name dname").asc("u.id").selectMap(), "dname"));
        // A lateral join with ON "true" computes, per live dept, the top score above 65. That
        // gives dev 90, ops 80 and hr 75, since dan's 60 is excluded.
        assertEquals(List.of(90, 80, 75), col(NbQuerier.table(JqDept.class, "d")
                .leftJoin(NbQuerier.table(JqUser.class, "x").where("x.dept_id = d.id").where("x.score", ">", 65).field("max(x.score) top"), "t", "true", true)
                .field("d.name, t.top").asc("d.id").selectMap(), "top"));
        // 函数与 AS 别名
        rows = NbQuerier.table(JqUser.class, "u").field("dept_id, count(*) AS cnt, u.name AS first").where("u.id", "<", 4L).group("dept_id", "u.name").asc("u.name").selectMap();
        assertEquals(List.of(1L, 1L, 1L), col(rows, "cnt"));
        assertEquals(List.of("ann", "bob", "cat"), col(rows, "first"));
        // 子查询与主表同表: 主表字段仍用主表别名
        assertEquals(List.of("bob", "dan", "eve"), NbQuerier.table(JqUser.class, "u").leftJoin(NbQuerier.table(JqUser.class, "x").where("x.score", ">", 85), "b", "b.id=u.id")
                .where("score", "<", 80).asc("id").column("name"));
        // sum 的字段带表别名; 两张连表都有而主表没有的字段须指定表
        assertEquals(15.0, NbQuerier.table(JqUser.class, "u").leftJoin(JqDept.class, "d").sum("id"));
        // name exists in jq_user and jq_dept but not in jq_task, so the unqualified field is
        // ambiguous and rejected. The sum above is 1+2+3+4+5 = 15, with id taken from alias u.
        assertThrows(NbSQLMessageException.class, () -> NbQuerier.table(JqTask.class, "t").leftJoin(JqUser.class, "u").leftJoin(JqDept.class, "d").where("name", "ann"));
        // FieldParseUtils.parse: 函数的各参数名, 函数后的字段与末尾的字段
        List<QueryItem> items = FieldParseUtils.parse("c,coalesce(a,b),d", true);
        // Top-level items are c, the function coalesce and d. The function keeps a and b as its
        // parameters.
        assertEquals(List.of("c", "coalesce", "d"), items.stream().map(i -> i.isFunc() ? i.getFuncName() : i.getName()).toList());
        assertEquals(List.of("a", "b"), items.get(1).getParams().stream().map(QueryItem::getName).toList());
        // 找不到外键, 别名重复
        assertThrows(IllegalArgumentException.class, () -> NbQuerier.table(JqDept.class, "d").leftJoin(JqDept.class, "d2"));
        // Reusing the master alias u for the join is refused. Just before, jq_dept has no key that
        // points to itself, so no join condition can be found.
        assertThrows(IllegalArgumentException.class, () -> NbQuerier.table(JqUser.class, "u").leftJoin(JqDept.class, "u"));
    }

    @Test
    void derivedQueries() {
        // wrapper: 外层可对内层字段加条件、排序, 两层参数共用
        List<LinkedHashMap<String, Object>> rows = NbQuerier.wrapper(NbQuerier.table(JqUser.class, "u").where("score", ">=", 70))
                .where("score", "<", 90).desc("score").selectMap();
        // The inner query keeps ann 90, bob 70, cat 80 and eve 75. The outer filter below 90 drops
        // ann, and descending score gives cat, eve, bob.
        assertEquals(List.of("cat", "eve", "bob"), col(rows, "name"));
        // from: 内层作派生表
        rows = NbQuerier.from(NbQuerier.table(JqUser.class, "u").where("u.score >= 70"), "t")
                .field("t.dept_id, count(*) cnt").group("t.dept_id").asc("t.dept_id").selectMap();
        // Scores of 70 or more per dept: dept 1 has ann and bob, dept 2 has cat and dept 3 has
        // eve, giving 2, 1, 1.
        assertEquals(List.of(2L, 1L, 1L), col(rows, "cnt"));
        // The outer filter below 90 removes ann, leaving 3 rows.
        assertEquals(3, NbQuerier.from(NbQuerier.table(JqUser.class, "u").where("score", ">=", 70), "t").where("t.score", "<", 90).count());
        // wrapper: 默认字段列表已含 @NbOrderField 字段
        assertEquals(List.of("dan", "bob"), NbQuerier.wrapper(NbQuerier.table(JqUserSorted.class, "k")).asc("score").limit(2).column("name"));
        // withMany / withManyCount / withOne 读入实体
        List<JqDept> depts = NbQuerier.table(JqDept.class, "d")
                .withMany(JqDept::getUsers, NbQuerier.table(JqUser.class, "u").where("u.dept_id = d.id").where("u.score", ">", 65).field("id, name").asc("u.id"))
                .withManyCount(JqDept::getUserCount, NbQuerier.table(JqUser.class, "c").where("c.dept_id = d.id"))
                .asc("d.id").select();
        // Above 65 ordered by id: dev gets ann and bob, and hr (index 2) gets only eve because dan
        // has 60. Counts have no score filter: 2, 1, 2.
        assertEquals(List.of("ann", "bob"), names(depts.get(0).getUsers()));
        assertEquals(List.of("eve"), names(depts.get(2).getUsers()));
        assertEquals(List.of(2, 1, 2), depts.stream().map(JqDept::getUserCount).toList());
        // 包装查询的字段列在虚拟表中, set 时作为键不再与表互相递归
        assertDoesNotThrow(() -> NbQuerier.wrapper(NbQuerier.table(JqUser.class, "u")).set("name", "x"));
        List<JqUser> users = NbQuerier.table(JqUser.class, "u")
                .withOne(JqUser::getDept, NbQuerier.table(JqDept.class, "d").where("d.id = u.dept_id").where("d.name", "<>", "ops"))
                .where("u.id", "<=", 3L).asc("u.id").select();
        // Ops is excluded in the subquery, so cat (dept 2) gets no dept while ann and bob get dev.
        assertEquals(Arrays.asList("dev", "dev", null), users.stream().map(u -> u.getDept() == null ? null : u.getDept().getName()).toList());
        // unionAll: 各自的参数
        assertEquals(List.of("ann", "cat"), names(NbQuerier.table(JqUser.class).where("id", 1L)
                .unionAll(NbQuerier.table(JqUser.class).where("id", 3L)).select()));
    }

    /**
     * First filter: dept not in 1 or 2 leaves dan and eve, and the ne 60 rule drops dan. eve
     * passes the $or through score 75 < 78, and $field limits output to name. Second: score
     * between 70 and 85 gives bob, cat and eve, and the $and keeps names with "a" in depts 1 or 2,
     * leaving cat. Third: 75 to under 95 gives ann, cat and eve, and dept 1 or name eve keeps ann
     * and eve.
     */
    @Test
    void qrsExpressions() {
        // 字符串: $or 数组, name$op, $field
        assertEquals(List.of(Map.of("name", "eve")), NbQuerier.table(JqUser.class)
                .whereQrs("{\"$or\":[{\"name\":\"ann\"},{\"score$lt\":78}],\"deptId$notIn\":[1,2],\"score$ne\":60,\"$field\":\"name\"}")
                .selectMap());
        // JSONObject: {$type,$value} 与 $and 对象
        assertEquals(List.of("cat"), names(NbQuerier.table(JqUser.class).whereQrs(new JSONObject()
                .set("score", new JSONObject().set("$type", "bt").set("$value", List.of(70, 85)))
                .set("$and", new JSONObject().set("name$like", "%a%").set("deptId$in", List.of(1, 2)))).select()));
        // Map: 字段的操作符对象, $or 对象
        assertEquals(List.of("ann", "eve"), names(NbQuerier.table(JqUser.class).whereQrs(Map.of(
                "score", Map.of("$ge", 75, "$lt", 95), "$or", Map.of("dept_id", 1, "name", "eve"))).asc("id").select()));
        // An unknown logical key and an unknown operator suffix are both rejected.
        assertThrows(NbSQLMessageException.class, () -> NbQuerier.table(JqUser.class).whereQrs("{\"$nor\":[]}"));
        assertThrows(NbSQLMessageException.class, () -> NbQuerier.table(JqUser.class).whereQrs("{\"score$xx\":1}"));
    }

    @Test
    void resultCallbacks() {
        List<String> log = new ArrayList<>();
        // Callbacks run in this order: the map list, each map, the bean list, then each bean. The
        // score added to each map therefore shows up in the beans.
        List<JqUser> users = NbQuerier.table(JqUser.class).where("dept_id", 1L).asc("id")
                .doAfterForMapList(l -> log.add("maps" + l.size()))
                .doAfterForItemMap(m -> m.put("score", (Integer) m.get("score") + 1))
                .doAfterForList(l -> log.add("beans" + l.size()))
                .doAfterForItem(u -> u.setName(u.getName().toUpperCase()))
                .select();
        // Names are upper-cased by the per-item callback, and scores 90 and 70 became 91 and 71.
        assertEquals(List.of("ANN", "BOB"), names(users));
        assertEquals(List.of(91, 71), users.stream().map(JqUser::getScore).toList());
        assertEquals(List.of("maps2", "beans2"), log);
        // find: 每个回调对该行只执行一次
        JqUser one = NbQuerier.table(JqUser.class).where("id", 1L)
                .doAfterForItemMap(m -> m.put("score", (Integer) m.get("score") + 1))
                .doAfterForMapList(l -> log.add("one")).find();
        // 91 rather than 92, so find ran the map callback once. The log gains one "one" entry.
        assertEquals(91, one.getScore());
        assertEquals(List.of("maps2", "beans2", "one"), log);
    }

    @Test
    @SuppressWarnings("deprecation")
    void view() {
        List<JqUserView> list = NbQuerier.view(JqUserView.class).field("u.id, u.name, d.name AS dept_name")
                .where("d.name", "hr").asc("u.id").select();
        // Only dan and eve are in hr.
        assertEquals(List.of("dan:hr", "eve:hr"), list.stream().map(v -> v.getName() + ":" + v.getDeptName()).toList());
    }

    /**
     * 外层已有一个参数, whereIn 的子查询有两个参数, 各值须绑定到各自位置
     */
    @Test
    void connectParamKeepsSubParams() {
        // Outer score above 65 and subquery ids 2 to 3 keep cat (80) and eve (75), and dan is
        // dropped at 60. A mixed-up binding would change the result.
        List<JqUser> users = NbQuerier.table(JqUser.class, "u").where("u.score", ">", 65)
                .whereIn("u.dept_id", NbQuerier.table(JqDept.class, "d").field("d.id").where("d.id", ">=", 2L).where("d.id", "<=", 3L))
                .asc("u.id").select();
        assertEquals(List.of("cat", "eve"), names(users));
    }
}
