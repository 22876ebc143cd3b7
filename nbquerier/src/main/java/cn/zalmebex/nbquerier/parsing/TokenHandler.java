package cn.zalmebex.nbquerier.parsing;

/**
 * A hook that rewrites one piece of SQL text and returns the replacement.
 */
public interface TokenHandler {

	/**
	 * 处理替换规则
	 *
	 * @param content sql内容
	 * @return 结果内容
	 */
      String handleToken(String content);
}
