/*
 * Lists the supported databases, each with the lowercase identifier returned by getDb.
 */
package cn.zalmebex.nbquerier.enums;

/**
 * 数据库类型
 */
public enum DbType {
    POSTGRE_SQL("postgresql"),
    /**
     * 使用 pgjdbc-ng 驱动的 postgresql
     */
    PG_NG("pgjdbc-ng"),
    MYSQL("mysql");

    private final String db;

    DbType(String db) {
        this.db = db;
    }

    public String getDb() {
        return db;
    }
}
