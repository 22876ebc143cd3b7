/*
 * Reads every remaining row of a result set into a list, keeping column order within each row. The
 * result set is not closed here, so the caller still owns it.
 */
package cn.zalmebex.nbquerier.core.components.result;

import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 每行一个以列标签为键的 LinkedHashMap；json/jsonb 列解析为 hutool JSON，数组列转为 List
 */
public class DefaultResultSetHandler implements IResultSetHandler {

    @Override
    public List<LinkedHashMap<String, Object>> toMap(ResultSet resultSet) throws SQLException {
        List<LinkedHashMap<String, Object>> list = new ArrayList<>();
        ResultSetMetaData metaData = resultSet.getMetaData();
        int count = metaData.getColumnCount();
        while (resultSet.next()) {
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            // JDBC columns are numbered from 1 to count inclusive.
            for (int i = 1; i <= count; i++) {
                Object value;
                // The type name is compared ignoring case, so JSON and JSONB also match.
                if (StrUtil.equalsAnyIgnoreCase(metaData.getColumnTypeName(i), "json", "jsonb")) {
                    String json = resultSet.getString(i);
                    // Only text shaped as a JSON object or array is parsed. Other text, such as a
                    // scalar like 42, stays a String.
                    value = JSONUtil.isTypeJSON(json) ? JSONUtil.parse(json) : json;
                } else {
                    value = resultSet.getObject(i);
                    if (value instanceof Array) {
                        // The JDBC array is turned into a List of its elements.
                        value = ListUtil.toList((Object[]) ((Array) value).getArray());
                    }
                }
                // Keys are column labels, so SQL aliases apply. If two columns share a label, only
                // the later value is kept.
                row.put(metaData.getColumnLabel(i), value);
            }
            list.add(row);
        }
        return list;
    }
}
