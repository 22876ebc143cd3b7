/*
 * Exercises the fluent querier against two entity-mapped tables that are reset before each test:
 * entity metadata parsing, insert and update, the condition builders, result shapes, paging,
 * ordering, aggregates, grouping and lambda field references. Most checks select user names
 * ordered by uid through the names helper and compare them with the expected subset of the fixed
 * seed rows. Soft delete on qt_user hides one seeded row from every query unless withDelete is
 * used, so counts and sums here are over four visible users.
 */
package cn.zalmebex.nbquerier.test;

import cn.zalmebex.nbquerier.annotation.IgnoreSoftDelete;
import cn.zalmebex.nbquerier.annotation.NbField;
import cn.zalmebex.nbquerier.annotation.NbOrderField;
import cn.zalmebex.nbquerier.annotation.NbTable;
import cn.zalmebex.nbquerier.annotation.NbTableOrder;
import cn.zalmebex.nbquerier.annotation.NbTableOrders;
import cn.zalmebex.nbquerier.annotation.TableFk;
import cn.zalmebex.nbquerier.annotation.TableId;
import cn.zalmebex.nbquerier.core.components.builder.INbQueryBuilder;
import cn.zalmebex.nbquerier.core.components.type.NbQueryType;
import cn.zalmebex.nbquerier.core.func.BuildInFunc;
import cn.zalmebex.nbquerier.core.metedata.OrderInfoStr;
import cn.zalmebex.nbquerier.core.metedata.QueryValParam;
import cn.zalmebex.nbquerier.core.metedata.table.ClassNbTable;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;
import cn.zalmebex.nbquerier.enums.IdType;
import cn.zalmebex.nbquerier.enums.NbFieldType;
import cn.zalmebex.nbquerier.enums.NbOrderType;
import cn.zalmebex.nbquerier.enums.NullsPosition;
import cn.zalmebex.nbquerier.enums.QueryRuleEnum;
import cn.zalmebex.nbquerier.enums.ResultType;
import cn.hutool.extra.spring.SpringUtil;
import lombok.Data;
import lombok.experimental.Accessors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 实体映射, 条件查询, 分页排序与统计, 分组与条件聚合, lambda; 以及 find 与有排序的 count
 */
class QueryTest extends NbTestSupport {

    /**
     * The AUTO id is filled by the bigserial column, weight is the order field that autoOrder
     * falls back to, and parentId is a foreign key back to this same table.
     */
    @Data
    @Accessors(chain = true)
    @NbTable("qt_dept")
    @IgnoreSoftDelete
    public static class QtDept {
        @TableId(type = IdType.AUTO)
        private Long id;
        private String name;
        @NbOrderField
        private Integer weight;
        @TableFk(QtDept.class)
        private Long parentId;
    }

    /**
     * The primary key column is uid, name is stored in user_name, score is read back under the
     * alias points, and the table's default order is score descending.
     */
    @Data
    @Accessors(chain = true)
    @NbTable("qt_user")
    @NbTableOrders(@NbTableOrder(value = "score", type = NbOrderType.DESC))
    public static class QtUser {
        @TableId(value = "uid", type = IdType.AUTO)
        private Long id;
        @NbField("user_name")
        private String name;
        @NbField(alias = "points")
        private Integer score;
        /**
         * When status is empty, it is left out of the insert so the column default 'new' applies;
         * entityMapping saves "" and reads "new".
         */
        @NbField(insertDefault = true)
        private String status;
        @TableFk(QtDept.class)
        private Long deptId;
        private List<String> tags;
        /**
         * Declared INT_LIST so the list is written as an integer array; it reads back as {1,2}.
         */
        @NbField(type = NbQueryType.INT_LIST)
        private List<Integer> nums;
        /**
         * Not a column. withOne fills it from a subquery.
         */
        @NbField(exist = false)
        private QtDept dept;
        /**
         * The parsed table reports delete_time as its soft-delete field, so rows with a non-null
         * value are hidden by default.
         */
        private LocalDateTime deleteTime;
    }

    @BeforeEach
    void data() {
        // Visible users by uid: ann 1 score 10 dept 1, bob 2 score 20 dept 1, cid 3 score 30 dept
        // 2, dan 4 with null score in dept 1. eve (5, score 50, dept 2) has delete_time set to
        // now(), so she is soft-deleted. Departments are dev with id 1 and weight 1, and ops with
        // id 2 and weight 2.
        exec("DROP TABLE IF EXISTS qt_user", "DROP TABLE IF EXISTS qt_dept",
                "CREATE TABLE qt_dept (id bigserial PRIMARY KEY, name text, weight serial, parent_id bigint)",
                "CREATE TABLE qt_user (uid bigserial PRIMARY KEY, user_name text, score integer, status text DEFAULT 'new', "
                        + "dept_id bigint, tags text[], nums integer[], delete_time timestamp)",
                "INSERT INTO qt_dept (name) VALUES ('dev'), ('ops')",
                "INSERT INTO qt_user (user_name, score, dept_id, tags, delete_time) VALUES ('ann', 10, 1, '{a,b}', null), "
                        + "('bob', 20, 1, '{a}', null), ('cid', 30, 2, '{b}', null), ('dan', null, 1, '{a}', null), ('eve', 50, 2, '{b}', now())");
    }

    /**
     * Applies the given conditions, sorts by uid and returns only user_name, so each expected list
     * is in uid order.
     */
    static List<String> names(Consumer<NbQuerier<QtUser>> c) {
        return NbQuerier.table(QtUser.class).with(c).asc("uid").column("user_name");
    }

    @Test
    void entityMapping() {
        // Parses the entity's annotations into table metadata: the primary key, the soft-delete
        // field, foreign-key targets and the default order.
        ClassNbTable t = SpringUtil.getBean(INbQueryBuilder.class).parseTableInfo(QtUser.class);
        assertEquals("uid", t.getPk().getName());
        assertEquals("delete_time", t.getDeleteField().getName());
        assertEquals("qt_dept", t.getFields().stream().filter(f -> f.getFieldType() == NbFieldType.FK).findFirst().get().getJoinTable().getTableName());
        assertEquals("score", t.getOrderInfos().get(0).getNbField().getName());

        // The dept value is not a column, so saving a populated object does not add anything to
        // the insert.
        NbQuerier.table(QtUser.class).save(new QtUser().setName("fay").setScore(5).setStatus("").setNums(List.of(1, 2)).setDept(new QtDept()));
        Map<String, Object> row = rows("SELECT uid, status, nums::text AS nums FROM qt_user WHERE user_name = 'fay'").get(0);
        assertEquals("new", row.get("status"));
        assertEquals("{1,2}", row.get("nums"));
        QtUser fay = NbQuerier.table(QtUser.class).wherePk(row.get("uid")).find();
        assertEquals(List.of("fay", 5, List.of(1, 2)), List.of(fay.getName(), fay.getScore(), fay.getNums()));
        // A map result uses the alias points for score, not the column name.
        assertEquals(5, NbQuerier.table(QtUser.class).wherePk(row.get("uid")).selectMap().get(0).get("points"));
        // 软删除的 eve 只在 withDelete 时可见
        assertEquals(5, NbQuerier.table(QtUser.class).count());
        // withDelete counts all six rows: the four seeded visible users, the saved fay and the
        // soft-deleted eve.
        assertEquals(6, NbQuerier.table(QtUser.class).withDelete().count());
        // 自引用外键
        assertEquals(1, NbQuerier.table(QtDept.class).wherePk(2L).set("parent_id", 1L).update());
    }

    @Test
    void selectWithConditions() {
        assertEquals(List.of("bob"), names(q -> q.where("score", 20)));
        // dan is missing because a null score makes score <> 20 unknown in SQL, so the row is not
        // matched.
        assertEquals(List.of("ann", "cid"), names(q -> q.where("score", "<>", 20)));
        assertEquals(List.of("bob", "cid"), names(q -> q.where("score", QueryRuleEnum.GT, 10).where("score", "<=", 30)));
        assertEquals(List.of("ann", "bob"), names(q -> q.where("score", ">=", 10).where("score", QueryRuleEnum.LT, 30)));
        // whereLike matches anywhere in the name: ann and dan contain n.
        assertEquals(List.of("ann", "dan"), names(q -> q.whereLike("user_name", "n")));
        // whereLikeRight matches the start, so only ann begins with a. dan, which ends in n, is
        // not a match for a.
        assertEquals(List.of("ann"), names(q -> q.whereLikeRight("user_name", "a")));
        // whereLikeLeft matches the end, so cid ends in d. dan starts with d but is not matched.
        assertEquals(List.of("cid"), names(q -> q.whereLikeLeft("user_name", "d")));
        // BETWEEN is inclusive, so 15 to 30 keeps bob (20) and cid (30).
        assertEquals(List.of("bob", "cid"), names(q -> q.where("score", QueryRuleEnum.BETWEEN, List.of(15, 30))));
        // eve's score is 50, not null, and she is soft-deleted anyway, so only dan has a null
        // score.
        assertEquals(List.of("dan"), names(q -> q.whereNull("score")));
        assertEquals(List.of("ann", "bob", "cid"), names(q -> q.whereNotNull("score")));
        assertEquals(List.of("ann", "cid"), names(q -> q.whereIn("uid", List.of(1L, 3L))));
        assertEquals(List.of("bob", "dan"), names(q -> q.whereNotIn("uid", List.of(1L, 3L))));
        // The subquery yields ops id 2, so only cid has both dept 2 and score 30.
        assertEquals(List.of("cid"), names(q -> q.where("score", 30).whereIn("dept_id", NbQuerier.table(QtDept.class).field("id").where("name", "ops"))));
        assertEquals(List.of("ann", "bob", "dan"), names(q -> q.whereNotIn("dept_id", NbQuerier.table(QtDept.class).field("id").where("name", "ops"))));
        // The correlated subquery refers to the outer table by its name qt_user, and only cid's
        // department is ops.
        assertEquals(List.of("cid"), names(q -> q.whereExists(NbQuerier.table(QtDept.class, "d").field("1").where("d.id = qt_user.dept_id").where("d.name", "ops"))));
        assertEquals(List.of("ann", "cid"), names(q -> q.where("score", 10).or().where("score", 30)));
        // not() negates score = 10, and dan's null score fails the negated test as well, leaving
        // bob and cid.
        assertEquals(List.of("bob", "cid"), names(q -> q.not().where("score", 10)));
        // The nested group is bracketed: dept 1 AND (score 30 OR score null) matches dan only.
        assertEquals(List.of("dan"), names(q -> q.where("dept_id", 1L).where(w -> w.where("score", 30).or().whereNull("score"))));
        // whereOr joins the group with OR: score 10 (ann) OR (dept 2 AND score not null) (cid).
        assertEquals(List.of("ann", "cid"), names(q -> q.where("score", 10).whereOr(w -> w.where("dept_id", 2L).whereNotNull("score"))));
        // Matches score 20 or a null score, so bob and dan.
        assertEquals(List.of("bob", "dan"), names(q -> q.whereOrNull("score", 20)));
        // Only the set properties filter: deptId 1 and score 20. The null fields add no condition,
        // otherwise no row would match.
        assertEquals(List.of("bob"), names(q -> q.where(new QtUser().setDeptId(1L).setScore(20))));
        // Placeholders are bound in order with typed values: score > 15 and dept_id = 1 leaves
        // bob.
        assertEquals(List.of("bob"), names(q -> q.whereExpr("score > ? AND dept_id = ?", QueryValParam.intVal(15), QueryValParam.longVal(1L))));
        // A where call with a single string adds it as raw SQL.
        assertEquals(List.of("cid"), names(q -> q.where("user_name = 'cid'")));
        assertEquals(List.of("cid"), names(q -> q.whereExpr("? < score", QueryValParam.intVal(20))));

        // 结果形式: 实体, map, 单条, 一列
        List<QtUser> users = NbQuerier.table(QtUser.class).whereNotNull("score").asc("uid").select();
        assertEquals(List.of("ann", "bob", "cid"), users.stream().map(QtUser::getName).toList());
        // The uid column fills the id field through @TableId.
        assertEquals(1L, users.get(0).getId());
        assertEquals(List.of("a", "b"), users.get(0).getTags());
        assertEquals("bob", NbQuerier.table(QtUser.class).where("score", 20).selectMap().get(0).get("user_name"));
        assertEquals(20, NbQuerier.table(QtUser.class).where("user_name", "bob").selectMapList().get(0).get("points"));
        // selectOne returns a single map, and aliases apply there too.
        assertEquals(30, NbQuerier.table(QtUser.class).where("user_name", "cid").selectOne(true).get("points"));
        assertEquals("bob", NbQuerier.table(QtUser.class).wherePk(2L).find().getName());
        // find on a missing key returns null rather than throwing.
        assertNull(NbQuerier.table(QtUser.class).wherePk(9L).find());
    }

    @Test
    void pagingOrderAndFunctions() {
        // With four visible rows in uid order, page 2 of size 2 is rows 3 and 4.
        assertEquals(List.of("cid", "dan"), NbQuerier.table(QtUser.class).asc("uid").page(2, 2).column("user_name"));
        // limit(1, 2) skips one row and takes two: bob and cid.
        assertEquals(List.of("bob", "cid"), NbQuerier.table(QtUser.class).asc("uid").limit(1, 2).column("user_name"));
        assertEquals(List.of("ann"), NbQuerier.table(QtUser.class).asc("uid").limit(1).column("user_name"));
        // last appends raw SQL after the generated statement, so LIMIT 1 keeps the top uid, dan.
        assertEquals(List.of("dan"), NbQuerier.table(QtUser.class).desc("uid").last("LIMIT 1").column("user_name"));
        assertEquals(List.of("bob"), NbQuerier.table(QtUser.class).wherePk(2L).lock().column("user_name"));
        // PostgreSQL puts nulls first in a descending sort, so dan leads.
        assertEquals(List.of("dan", "cid", "bob", "ann"), NbQuerier.table(QtUser.class).desc("score").column("user_name"));
        // NULLS LAST moves dan's null score to the end of the descending order.
        assertEquals(List.of("cid", "bob", "ann", "dan"), NbQuerier.table(QtUser.class).order(NbOrderType.DESC, NullsPosition.LAST, "score").column("user_name"));
        // The order can also be given as descriptors; ascending with NULLS FIRST puts dan first.
        assertEquals(List.of("dan", "ann", "bob", "cid"), NbQuerier.table(QtUser.class)
                .order(List.of(new OrderInfoStr().setOrder("asc").setNullsPosition(NullsPosition.FIRST).setOrderBy("score"))).column("user_name"));
        // @NbTableOrders: score DESC; 无表排序时用 @NbOrderField 倒序
        assertEquals(List.of("dan", "cid", "bob", "ann"), NbQuerier.table(QtUser.class).autoOrder().column("user_name"));
        // ops has weight 2 and dev has weight 1, so descending weight gives ops, dev.
        assertEquals(List.of("ops", "dev"), NbQuerier.table(QtDept.class).autoOrder().column("name"));

        // ann, bob and dan are in dept 1; eve is soft-deleted and not counted.
        assertEquals(3, NbQuerier.table(QtUser.class).where("dept_id", 1L).count());
        assertEquals(4, NbQuerier.table(QtUser.class).total());
        assertTrue(NbQuerier.table(QtUser.class).where("score", 30).exist());
        // Only eve has score 50, and she is soft-deleted, so nothing exists.
        assertFalse(NbQuerier.table(QtUser.class).where("score", 50).exist());
        // The sum skips dan's null: 10 + 20 + 30 = 60, returned as a double.
        assertEquals(60.0, NbQuerier.table(QtUser.class).sum("score"));
        assertEquals(30, (Integer) NbQuerier.table(QtUser.class).func("max(score)", ResultType.INT, false));
        // 有排序的 sum/func, 无排序的分页 count
        assertEquals(60.0, NbQuerier.table(QtUser.class).asc("user_name").sum("score"));
        // With the flag true, max is taken over page 1 of size 2 (ann 10, bob 20), giving 20
        // rather than 30.
        assertEquals(20, (Integer) NbQuerier.table(QtUser.class).asc("uid").page(1, 2).func("max(score)", ResultType.INT, true));
        // count respects paging: four rows split into pages of 3 leave one row on page 2.
        assertEquals(1, NbQuerier.table(QtUser.class).page(2, 3).count());
    }

    @Test
    void groupingAndConditionalAggregates() {
        // Dept 1 holds ann, bob and dan: cnt 3, bob alone has a score of at least 20, and dan has
        // no score. Dept 2 holds cid only, because eve is soft-deleted. Each conditional aggregate
        // becomes an extra column named by its second argument.
        assertEquals(List.of(Map.of("dept_id", 1L, "cnt", 3L, "high", 1L, "no_score", 1L), Map.of("dept_id", 2L, "cnt", 1L, "high", 1L, "no_score", 0L)),
                NbQuerier.table(QtUser.class).field("dept_id, count(*) AS cnt").group("dept_id").asc("dept_id")
                        .conditionCount(q -> NbQuerier.table(QtUser.class).where("score", ">=", 20), "high", true)
                        .addConditionAgg(BuildInFunc.count(() -> "score IS NULL"), "no_score").selectMap());
        // HAVING keeps only groups with more than one row: dept 1 has 3 and dept 2 has 1.
        assertEquals(List.of(1L), NbQuerier.table(QtUser.class).group("dept_id").having("count(*) > 1").column("dept_id"));
        // 分组后的 count 为分组数
        assertEquals(2, NbQuerier.table(QtUser.class).group("dept_id").count());
    }

    @Test
    void lambdaApi() {
        // Method references pick the selected columns, so the id is not loaded and stays null.
        QtUser ann = NbQuerier.table(QtUser.class).field(QtUser::getScore, QtUser::getDeptId).where("user_name", "ann").find();
        assertEquals(List.of(10, 1L), List.of(ann.getScore(), ann.getDeptId()));
        assertNull(ann.getId());
        assertEquals(List.of(Map.of("dept_id", 1L), Map.of("dept_id", 2L)),
                NbQuerier.table(QtUser.class).field(QtUser::getDeptId).group(QtUser::getDeptId).asc("dept_id").selectMap());
        // The method reference resolves to the score column; in dept 1, 10 + 20 + null sums to 30.
        assertEquals(30.0, NbQuerier.table(QtUser.class).where("dept_id", 1L).sum(QtUser::getScore));

        assertEquals("bob", NbQuerier.table(QtUser.class).field(QtUser::getName).wherePk(2L).find().getName());
        // The querier has the alias u. Each set adds an assignment, and setNull writes SQL NULL to
        // status.
        NbQuerier.table(QtUser.class, "u").wherePk(1L).set(QtUser::getScore, 11).set(QtUser::getName, "al").setNull(QtUser::getStatus).update();
        Map<String, Object> row = rows("SELECT score, status, user_name FROM qt_user WHERE uid = 1").get(0);
        assertEquals(List.of(11, "al"), List.of(row.get("score"), row.get("user_name")));
        assertNull(row.get("status"));

        // The subquery is correlated on qt_user.dept_id, and its row fills the non-column dept
        // field of the found user.
        QtUser cid = NbQuerier.table(QtUser.class).where("user_name", "cid")
                .withOne(QtUser::getDept, NbQuerier.table(QtDept.class, "d").field("d.id, d.name").where("d.id = qt_user.dept_id")).find();
        assertEquals("ops", cid.getDept().getName());
    }

    @Test
    void findReturnsTheSingleRow() {
        assertEquals("cid", NbQuerier.table(QtUser.class).where("score", 30).find().getName());
        // find expects at most one row, and dept 1 has three.
        assertThrows(IllegalArgumentException.class, () -> NbQuerier.table(QtUser.class).where("dept_id", 1L).find());
    }

    @Test
    void countOfOrderedQuerierThenPage() {
        // Three users have a score; ordered ascending they are ann, bob and cid.
        NbQuerier<QtUser> q = NbQuerier.table(QtUser.class).whereNotNull("score").asc("score");
        assertEquals(3, q.total());
        assertEquals(List.of("ann", "bob"), q.page(1, 2).select().stream().map(QtUser::getName).toList());
        // After page(1, 2) on the same querier, count reports the two rows on that page.
        assertEquals(2, q.count());
    }
}
