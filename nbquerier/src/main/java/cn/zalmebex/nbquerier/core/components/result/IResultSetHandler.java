package cn.zalmebex.nbquerier.core.components.result;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * LinkedHashMap keeps entries in insertion order, so each row can preserve the order of its
 * columns.
 */
public interface IResultSetHandler {

    /**
     * 做数据库查询的结果集，使用统一的map来存储
     *
     * @param resultSet 结果集
     * @return 处理完成的map表示
     * @throws SQLException 数据库执行查询
     */
    List<LinkedHashMap<String, Object>> toMap(ResultSet resultSet) throws SQLException;

}
