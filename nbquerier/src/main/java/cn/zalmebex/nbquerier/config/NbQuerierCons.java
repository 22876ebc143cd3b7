/*
 * Holds placeholder formats for SQL parameters and sub-queries, plus the regex that reads
 * parameter markers back.
 */
package cn.zalmebex.nbquerier.config;

/**
 * 定义所有的常量
 *
 */
public interface NbQuerierCons {

  /**
   * sql参数释放的格式
   */
  String SQL_PARAM_FORMAT = "#{NB_PARAM_%s}";

  /**
   * sql参数识别的正则模式
   */
  String SQL_PARAM_PATTERN = "#\\{NB_PARAM_(\\d+)\\}";

  String SUB_SQL = "#{sub_%s}";

}
