/*
 * Scans text left to right for openToken...closeToken pairs and replaces each pair with the
 * handler's output. The tokens and handler are fixed at construction.
 */
package cn.zalmebex.nbquerier.parsing;

import lombok.RequiredArgsConstructor;

/**
 * 解析sql中 openToken...closeToken 包裹的内容, 交给TokenHandler替换
 */
@RequiredArgsConstructor
public class GenericTokenParser {

    private final String openToken;
    private final String closeToken;
    private final TokenHandler handler;

    /**
     * 替换文本中全部token; 没有闭合符号的部分原样保留
     *
     * @param text sql文本
     * @return 替换后文本
     */
    public String parse(String text) {
        // Null or empty text is returned unchanged, and the handler is not called.
        if (text == null || text.isEmpty()) {
            return text;
        }
        StringBuilder builder = new StringBuilder();
        int from = 0;
        int start;
        while ((start = text.indexOf(openToken, from)) >= 0) {
            // The search for the close token starts after the open token and nesting is not
            // tracked. With "${" and "}", the text "a ${x ${y} b" passes "x ${y" to the handler.
            int end = text.indexOf(closeToken, start + openToken.length());
            // If an open token is never closed, scanning stops and the rest of the text, open
            // token included, is appended unchanged.
            if (end < 0) {
                break;
            }
            builder.append(text, from, start)
                    .append(handler.handleToken(text.substring(start + openToken.length(), end)));
            from = end + closeToken.length();
        }
        // Example: with "#{" and "}", "id = #{id}" becomes "id = " followed by handler("id").
        return builder.append(text.substring(from)).toString();
    }
}
