/*
 * Checks that a mapper interface runs the SQL declared on its method annotations against a mt_user
 * table that is rebuilt before each test. Each test inserts rows through the mapper. It then reads
 * results back through other mapper methods or through the raw rows helper, which shows whether
 * the table really changed.
 */
package cn.zalmebex.nbquerier.test;

import cn.zalmebex.nbquerier.annotation.IgnoreSoftDelete;
import cn.zalmebex.nbquerier.annotation.NbTable;
import cn.zalmebex.nbquerier.config.test.mapper.MtUserMapper;
import cn.zalmebex.nbquerier.exceptions.NbSQLException;
import lombok.Data;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * @SqlMapper 接口
 */
public class MapperTest extends NbTestSupport {

    /**
     * mt_user is created with no delete-time column, and this entity is marked to skip soft-delete
     * handling; listByNames maps its rows into this type.
     */
    @Data
    @IgnoreSoftDelete
    @NbTable("mt_user")
    public static class MtUser {
        private Long id;
        private String name;
        private Integer age;
    }

    @Autowired
    MtUserMapper mapper;

    @BeforeEach
    void init() {
        // Rebuilding the table before every test keeps ids 1 to 3 free, so the fixed-key inserts
        // in each test don't collide with rows left by another test.
        exec("DROP TABLE IF EXISTS mt_user", "CREATE TABLE mt_user (id bigint PRIMARY KEY, name text, age integer)");
    }

    @Test
    void mapperRunsAnnotatedSql() {
        assertEquals(1, mapper.insert(1L, "a", 10));
        assertEquals(1, mapper.insert(2L, "b", 20));
        assertEquals(1, mapper.insert(3L, "c", 30));
        assertEquals("b", mapper.nameById("mt_user", 2L));
        // "15" 按 @Param(queryType = INT) 绑定为整数
        List<Map<String, Object>> maps = mapper.listByAge("15");
        // Ages are 10, 20 and 30, so only ids 2 and 3 come back for the bound value 15.
        assertEquals(List.of(2L, 3L), maps.stream().map(m -> m.get("id")).toList());
        // Only id 2, with age 20, lies between 15 and 25.
        assertEquals(List.of(2L), mapper.idsBetween(15, 25).stream().map(m -> m.get("id")).toList());
        List<MtUser> users = mapper.listByNames(List.of("a", "c"));
        assertEquals(List.of("a", "c"), users.stream().map(MtUser::getName).toList());
        assertEquals(30, users.get(1).getAge());
        assertEquals(1, mapper.updateAge(1L, 11));
        assertEquals(11, rows("select age from mt_user where id = 1").get(0).get("age"));
        // A mapper method with no SQL annotation fails only when it is called, and the message
        // names the method.
        NbSQLException e = assertThrows(NbSQLException.class, () -> mapper.noSql());
        assertEquals("方法:noSql,无查询注解sql", e.getMessage());
    }

    /**
     * @Delete 算作更新语句, 语句被执行
     */
    @Test
    void deleteRuns() {
        mapper.insert(1L, "a", 10);
        mapper.insert(2L, "b", 20);
        // Each delete returns its affected-row count, 1 here, because it runs through the update
        // path.
        assertEquals(1, mapper.deleteById(1L));
        assertEquals(1, mapper.deleteByIds(List.of(2L)));
        assertTrue(rows("select id from mt_user").isEmpty());
    }
}
