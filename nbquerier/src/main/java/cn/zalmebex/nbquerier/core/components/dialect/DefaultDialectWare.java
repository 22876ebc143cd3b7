/*
 * Produces database-specific SQL fragments for the DbType it reads from the injected
 * NbQuerierProperties on every call. limit builds a paging clause and passes it to the querier's
 * last method. quotSqlKey wraps a small per-database set of reserved words in that database's
 * quote characters.
 */
package cn.zalmebex.nbquerier.core.components.dialect;

import cn.zalmebex.nbquerier.config.properties.NbQuerierProperties;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;
import cn.zalmebex.nbquerier.enums.DbType;
import cn.zalmebex.nbquerier.exceptions.NbSQLMessageException;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.util.StrUtil;

import java.util.List;

/**
 * @Description 默认数据库方言实现
 */
public class DefaultDialectWare implements IDialectWare {

    private final NbQuerierProperties config;

    /**
     * Mysql中需要转移的关键字, mysql中的关键字可以单独提出来进行转义处理
     */
    private static final List<String> MYSQL_KEYS = ListUtil.toList("show");

    /**
     * PG中需要转义的的关键字列表
     */
    private static final List<String> PG_KEYS = ListUtil.toList("order");

    public DefaultDialectWare(NbQuerierProperties config) {
        this.config = config;
    }

    @Override
    public <T> void limit(NbQuerier<T> querier, int offset, int length) {
        DbType dbType = config.getDbType();
        switch (dbType) {
            case PG_NG:
            case POSTGRE_SQL:
                // PostgreSQL takes the length before the offset: offset 20 and length 10 give
                // "LIMIT 10 offset 20".
                querier.last(StrUtil.format("LIMIT {} offset {}", length, offset));
                break;
            case MYSQL:
                // MySQL's two-argument form takes the offset first, so the same input gives "LIMIT
                // 20,10".
                querier.last(StrUtil.format("LIMIT {},{}", offset, length));
                break;
            default:
                // Any other database type fails here instead of producing a clause.
                throw new NbSQLMessageException("未实现数据库类型为:{}的limit(int,int)方法", dbType.getDb());
        }
    }

    @Override
    public String quotSqlKey(String key) {
        DbType dbType = config.getDbType();
        switch (dbType) {
            case PG_NG:
            case POSTGRE_SQL:
                // List.contains compares with equals, so only the exact lowercase word is quoted
                // and "ORDER" stays unquoted.
                if (PG_KEYS.contains(key)) {
                    return StrUtil.format("\"{}\"", key);
                }
                break;
            case MYSQL:
                if (MYSQL_KEYS.contains(key)) {
                    return StrUtil.format("`{}`", key);
                }
                break;
            default:
                break;
        }
        // Unlisted words, and every word for other database types, come back unchanged.
        return key;
    }
}
