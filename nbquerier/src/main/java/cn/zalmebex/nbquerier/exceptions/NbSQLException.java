package cn.zalmebex.nbquerier.exceptions;

import cn.hutool.core.util.StrUtil;

/**
 * nbquerier 运行时异常
 */
public class NbSQLException extends RuntimeException {

	/**
	 * The message is taken from the cause's toString(), not from a template.
	 */
	public NbSQLException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * The message is the template filled with params by StrUtil.format.
	 */
	public NbSQLException(String template, Object... params) {
		super(StrUtil.format(template, params));
	}
}
