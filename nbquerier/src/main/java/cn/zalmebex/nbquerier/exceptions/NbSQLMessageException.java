/*
 * Message exception that passes a message template and its params to NbSQLException.
 */
package cn.zalmebex.nbquerier.exceptions;

/**
 * 消息异常
 */
public class NbSQLMessageException extends NbSQLException {

	public NbSQLMessageException(String template, Object... params) {
		super(template, params);
	}

}
