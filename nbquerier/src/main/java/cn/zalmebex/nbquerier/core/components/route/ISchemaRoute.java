package cn.zalmebex.nbquerier.core.components.route;

/**
 * The schema is chosen per table name on every call.
 */
public interface ISchemaRoute {

    /**
     * 处理目标schema
     *
     * @param tableName 表名
     * @return 最终schema
     */
    String determineSchema(String tableName);
}
