/*
 * Declares SQL for MapperTest through annotations on interface methods. Parameters are bound by
 * #{name} placeholders, while nameById also takes the table name through ${table}. noSql is the
 * only method with no SQL annotation.
 */
package cn.zalmebex.nbquerier.config.test.mapper;

import cn.zalmebex.nbquerier.annotation.SqlMapper;
import cn.zalmebex.nbquerier.annotation.sql.Delete;
import cn.zalmebex.nbquerier.annotation.sql.Insert;
import cn.zalmebex.nbquerier.annotation.sql.Param;
import cn.zalmebex.nbquerier.annotation.sql.Select;
import cn.zalmebex.nbquerier.annotation.sql.Update;
import cn.zalmebex.nbquerier.core.components.type.NbQueryType;
import cn.zalmebex.nbquerier.test.MapperTest.MtUser;

import java.util.List;
import java.util.Map;

/**
 * MapperTest 使用的 mapper, 表 mt_user
 */
@SqlMapper
public interface MtUserMapper {

    @Insert("insert into mt_user (id, name, age) values (#{id}, #{name}, #{age})")
    int insert(Long id, String name, Integer age);

    @Select("select name from ${table} where id = #{id}")
    String nameById(String table, Long id);

    @Select("select id, name from mt_user where age >= #{age} order by id")
    List<Map<String, Object>> listByAge(@Param(value = "age", queryType = NbQueryType.INT) String age);

    @Select("select id from mt_user where age between #{lo} and #{hi} order by id")
    List<Map<String, Object>> idsBetween(@Param("lo") Integer from, @Param("hi") Integer to);

    /**
     * "= ANY #{names}" compares name with each element of the bound list, a PostgreSQL array
     * comparison. deleteByIds uses the same form for ids.
     */
    @Select("select * from mt_user where name = ANY #{names} order by id")
    List<MtUser> listByNames(List<String> names);

    @Update("update mt_user set age = #{age} where id = #{id}")
    int updateAge(Long id, Integer age);

    @Delete("delete from mt_user where id = #{id}")
    int deleteById(Long id);

    @Delete("delete from mt_user where id = ANY #{ids}")
    int deleteByIds(List<Long> ids);

    /**
     * Has no SQL annotation, unlike every other method here.
     */
    String noSql();
}
