/*
 * Runtime SQL failure that also carries the SQL text involved, read through getSql. The SQL is
 * null when the exception is built from only a cause.
 */
package cn.zalmebex.nbquerier.exceptions;

/**
 * 运行时
 */
public class NbSQLExecuteException extends NbSQLException {

	private final String sql;

	public NbSQLExecuteException(Throwable throwable) {
		super(throwable);
		this.sql = null;
	}

	public NbSQLExecuteException(String sql, Throwable throwable) {
		super(throwable);
		this.sql = sql;
	}

	public NbSQLExecuteException(String sql, String template, Object... params) {
		super(template, params);
		this.sql = sql;
	}

	public String getSql() {
		return sql;
	}
}
