/*
 * Unchecked type conversion failure that carries only a message, as an IllegalArgumentException.
 */
package cn.zalmebex.nbquerier.exceptions;

/**
 * 类型转换异常
 */
public class TypeConvertException extends IllegalArgumentException {

	public TypeConvertException(String message) {
		super(message);
	}
}
