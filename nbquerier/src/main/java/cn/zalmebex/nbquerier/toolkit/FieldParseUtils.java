/*
 * Splits a comma-separated select list into QueryItem objects. parse reads the text once and keeps
 * a stack of open function calls, so names inside a call become parameters of the innermost call.
 * simpleParse instead counts call nesting and records the table alias, name, column alias and raw
 * SQL text of each top-level entry. Both read tokens from shared StrBuilder buffers that are
 * emptied on each read, so the order of reads matters.
 */
package cn.zalmebex.nbquerier.toolkit;

import cn.zalmebex.nbquerier.core.metedata.QueryItem;
import cn.hutool.core.date.StopWatch;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.text.StrBuilder;
import cn.hutool.core.util.StrUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class FieldParseUtils {

    /**
     * A top-level call is added when its '(' is read, and a plain field when its top-level ',' or
     * the end is reached. parseFunc false lets finishItem store raw SQL for call items.
     */
    public static List<QueryItem> parse(String expr, boolean parseFunc) {
        List<QueryItem> items = new ArrayList<>();
        StrBuilder sql = new StrBuilder();
        Stack<QueryItem> itemStack = new Stack<>();
        QueryItem curr = new QueryItem();
        // sql标识，原始的sql
        boolean sqlStart = true;
        StrBuilder builder = new StrBuilder();
        for (char ch : expr.toCharArray()) {
            // Raw text is collected only while sqlStart is set; it is cleared after a top-level
            // ')' and set again at a top-level '(' or ','.
            if (sqlStart) {
                sql.append(ch);
            }
            if ('(' == ch) {
                curr.setFunc(true);
                // getToken empties builder, so the text read so far becomes the function name and
                // the next token starts fresh.
                curr.setFuncName(getToken(builder));
                if (itemStack.empty()) {
                    sqlStart = true;
                    items.add(curr);
                }
                itemStack.push(curr);
                curr = new QueryItem();
            } else if (')' == ch) {
                Assert.isTrue(!itemStack.empty(), "括号不匹配");
                QueryItem pop = itemStack.pop();
                // An empty buffer means there is no pending parameter, as in f() or after a nested
                // call's ')', so nothing is added.
                if (!builder.isEmpty()) {
                    curr.setName(getToken(builder));
                    pop.addParam(curr);
                    curr = new QueryItem();
                }
                if (itemStack.empty()) {
                    sqlStart = false;
                }
            } else if ('.' == ch) {
                Assert.notNull(curr, "不能以.开头");
                // Text before a '.' is the table alias; the part after it becomes the name later.
                curr.setTableAlias(getToken(builder));
            } else if (',' == ch) {
                if (itemStack.empty()) {
                    finishItem(parseFunc, builder, sql, curr);
                    sqlStart = true;
                    // 函数在'('时已加入, 其后的空项不加入
                    if (StrUtil.isNotEmpty(curr.getName())) items.add(curr);
                    curr = new QueryItem();
                } else if (!builder.isEmpty()) {
                    curr.setName(getToken(builder));
                    itemStack.peek().addParam(curr);
                    curr = new QueryItem();
                }
            } else {
                builder.append(ch);
            }
        }
        // The last item is finished; a call was already added at its '(', a plain field is added here.
        finishItem(parseFunc, builder, sql, curr);
        if (StrUtil.isNotEmpty(curr.getName())) items.add(curr);
        return items;
    }

    private static String getToken(StrBuilder builder) {
        return builder.toString(true);
    }

    private static void finishItem(boolean parseFunc, StrBuilder builder,
                                   StrBuilder sql, QueryItem queryItem) {
        // Raw SQL is stored only for calls and only when parseFunc is false; plain items are named
        // from the buffer, which getToken then empties.
        if (!sql.isEmpty() && !parseFunc && queryItem.isFunc()) {
            queryItem.setSql(getToken(sql));
        }
        if (!queryItem.isFunc()) {
            queryItem.setName(getToken(builder));
        }
    }

    /**
     * Demo that runs simpleParse once on a sample list and prints each item's expression.
     */
    public static void main(String[] args) {
        StopWatch stopWatch = new StopWatch();
        List<QueryItem> test = new ArrayList<>();
        stopWatch.start("解析字段");
        for (int i = 0; i < 1; i++) {
            test = simpleParse("ev.view_id, v.table_id, ev.table_id, coalesce(v.title, ev.title) title,view_label");
        }
        for (QueryItem queryItem : test) {
            System.out.println(queryItem.getExpr());
        }
        stopWatch.stop();
    }

    /**
     * Level counts only parentheses preceded by a name, so only function calls nest, and text
     * inside a call goes only into the raw SQL.
     */
    public static List<QueryItem> simpleParse(String expr) {
        StrBuilder builder = new StrBuilder();
        StrBuilder sql = new StrBuilder();
        StrBuilder fieldAlias = new StrBuilder();
        boolean aliasStart = false;
        List<QueryItem> items = new ArrayList<>();
        QueryItem curr = new QueryItem();
        int level = 0;
        for (char ch : expr.toCharArray()) {

            if (ch == '(') {
                boolean isFunc = !builder.isEmpty();
                if (isFunc) {
                    level++;
                    curr.setFunc(true);
                }
            } else if (ch == ')') {
                if (curr.isFunc()) {
                    level--;
                }
            } else if (level == 0) {
                // Example: for "a AS b", builder gets a, the first space starts the alias, "AS" is
                // dropped at the next space, and b becomes the alias.
                if (ch == ' ') {
                    // 字段后，以空格分割，可能是别名; "as" 关键字本身不是别名
                    if (aliasStart && StrUtil.equalsIgnoreCase(fieldAlias, "as")) {
                        fieldAlias.clear();
                    } else if (aliasStart && !fieldAlias.isEmpty()) {
                        // 别名之间不能有空格
                        aliasStart = false;
                    } else if (!builder.isEmpty()) {
                        aliasStart = true;
                    }
                } else if (ch == '.') {
                    // 字段名前别名完成，以.分割
                    curr.setTableAlias(StrUtil.toUnderlineCase(getToken(builder)));
                } else if (ch == ',') {
                    addItem(sql, builder, fieldAlias, items, curr);
                    curr = new QueryItem();
                    aliasStart = false;
                } else {
                    if (aliasStart) {
                        fieldAlias.append(ch);
                    } else {
                        builder.append(ch);
                    }
                }
            }
            if (',' != ch || level > 0) {
                // 新的字段前不添加,
                sql.append(ch);
            }
        }
        if (!builder.isEmpty()) {
            addItem(sql, builder, fieldAlias, items, curr);
        }
        return items;
    }

    /**
     * Calls keep their whole raw SQL, including any column alias text, while plain fields keep
     * only the buffered name. Both kinds get the alias and clear the shared buffers for the next
     * entry.
     */
    private static void addItem(StrBuilder sql, StrBuilder builder, StrBuilder fieldAlias, List<QueryItem> items, QueryItem curr) {
        if (curr.isFunc()) {
            curr.setSql(getToken(sql));
            curr.setFieldAlias(fieldAlias.toString(true));
        } else {
            curr.setName(getToken(builder));
            curr.setFieldAlias(fieldAlias.toString(true));
        }
        builder.clear();
        sql.clear();
        items.add(curr);
    }
}
