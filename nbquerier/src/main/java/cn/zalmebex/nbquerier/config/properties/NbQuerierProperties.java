/*
 * Binds settings under the nb-querier prefix as Spring Boot configuration properties. It gives
 * defaults for naming, SQL logging, database type, ID generation, field filling and soft deletion.
 */
package cn.zalmebex.nbquerier.config.properties;

import cn.zalmebex.nbquerier.enums.DbType;
import cn.zalmebex.nbquerier.enums.IdType;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = NbQuerierProperties.PREFIX)
public class NbQuerierProperties {

  public static final String PREFIX = "nb-querier";

  private boolean classCache = true;

  private boolean tableNameToUnderlineCase = true;

  private boolean fieldNameToUnderlineCase = true;

  private boolean logSql = false;

  private DbType dbType = DbType.POSTGRE_SQL;

  private IdType idType = IdType.NONE;

  /**
   * Starts as an empty mutable list, so reading it without configured entries never yields null.
   */
  private List<FillStrategyProperties> fillStrategies = new ArrayList<>();

  private boolean softDeleteNotice = true;

  /**
   * Soft-delete column used when no other name is configured.
   */
  private String softDeleteField = "delete_time";

  /**
   * Worker and data-center ids both default to 1. They are boxed Long, so a setter can assign
   * null.
   */
  private Long workerId = 1L;

  private Long dataCenterId = 1L;

}
