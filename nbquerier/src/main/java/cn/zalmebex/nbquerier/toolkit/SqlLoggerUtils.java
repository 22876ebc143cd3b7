/*
 * Renders SQL with its bound values filled in for log output, framed by start and end marker lines
 * and the elapsed time. logSql with a timer chains loggerStart, the two-argument logSql and
 * logEnd. Value text comes from getLogValueSql, which quotes or formats each value by its query
 * type.
 */
package cn.zalmebex.nbquerier.toolkit;

import cn.zalmebex.nbquerier.config.NbQuerierCons;
import cn.zalmebex.nbquerier.core.components.type.INbQueryType;
import cn.zalmebex.nbquerier.core.components.type.NbQueryType;
import cn.zalmebex.nbquerier.core.metedata.QueryValParam;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.date.TimeInterval;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import java.util.List;
import java.util.regex.Matcher;

public class SqlLoggerUtils {
	public static StringBuilder loggerStart() {
		StringBuilder logger = new StringBuilder();
		logger.append("\n-----------").append("sql-start").append("----------\n");
		return logger;
	}

	public static String logSql(TimeInterval timer, String sql, List<QueryValParam> params) {
		StringBuilder logger = loggerStart();
		logger.append(logSql(sql, params));
		logEnd(logger, timer);
		return logger.toString();
	}

	/**
	 * For display only: fills in "#{NB_PARAM_n}" placeholders by index n; SQL without placeholders
	 * gets its '?' marks filled in order, one per param. Values are inserted literally.
	 */
	public static String logSql(String sql, List<QueryValParam> params) {
		String logSql = sql;
		if (CollUtil.isNotEmpty(params)) {
			// The first group of each found placeholder is an index into params; an index past the
			// list end makes params.get throw.
			List<String> all = ReUtil.findAll(NbQuerierCons.SQL_PARAM_PATTERN, sql, 0);
			for (int i = 0; i < all.size(); i++) {
				String param = all.get(i);
				String indexStr = ReUtil.get(NbQuerierCons.SQL_PARAM_PATTERN, param, 1);
				Assert.notBlank(indexStr, "参数替换失败，占位符不合法:{}", indexStr);
				QueryValParam valParam = params.get(Convert.toInt(indexStr));
				// StrUtil.replace swaps every copy of that placeholder at once.
				logSql = StrUtil.replace(logSql, param, getLogValueSql(valParam.getType(), valParam.getValue()));
			}
		}
		if (CollUtil.isNotEmpty(params) && !ReUtil.contains(NbQuerierCons.SQL_PARAM_PATTERN, sql)) {
			for (QueryValParam param : params) {
				// quoteReplacement keeps dollar signs and backslashes in values literal; params
				// beyond the last '?' find no match and change nothing.
				logSql = logSql.replaceFirst("\\?", Matcher.quoteReplacement(getLogValueSql(param.getType(), param.getValue())));
			}
		}
		return logSql;
	}

	/**
	 * Null values print as null, and text and dates are single-quoted. Map enums print their
	 * converted value, quoted if it is a String, and fall through to the general path when it is
	 * null. JSON types print as JSON, and arrays print as array [1,2]:: followed by the type's
	 * database type SQL.
	 */
	private static String getLogValueSql(INbQueryType type, Object value) {
		if (value == null) {
			return "null";
		} else if (type == NbQueryType.TEXT || type == NbQueryType.DATE) {
			return StrUtil.format("'{}'", value);
		} else if (type == NbQueryType.MAP_ENUM) {
			// 枚举添加类型
			Object convert = NbQueryType.MAP_ENUM.getConvert().convert(value);
			if (convert != null) {
				if (convert instanceof String) {
					return StrUtil.format("'{}'", convert);
				} else {
					return convert.toString();
				}
			}
		} else if (type.isJson()) {
			return JSONUtil.toJsonStr(value);
		}
		Object convertValue = type.convert(value);
		if (convertValue == null) {
			return "null";
		}
		if (type.isArray()) {
			String valueStr = StrUtil.join(",", convertValue);
			return StrUtil.format("array [{}]::{}", valueStr, type.getDbTypeSql());
		}
		return convertValue.toString();
	}

	/**
	 * The time is read when the footer is written, so call this last.
	 */
	public static void logEnd(StringBuilder logger, TimeInterval timer) {
		logger.append("\n----------").append("-sql-end------------").append(StrUtil.format("耗时:{}ms", timer.intervalMs()));
	}
}
