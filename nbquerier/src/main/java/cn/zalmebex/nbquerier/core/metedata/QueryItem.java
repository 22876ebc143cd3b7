/*
 * Represents one selectable expression, rendered through getExpr: a column optionally qualified by
 * a table alias and followed by a field alias, a function call over nested QueryItem parameters,
 * or a raw SQL fragment. Items are built from an alias and name, or by parsing a string in the
 * deprecated constructor; function parameters are appended with addParam.
 */
package cn.zalmebex.nbquerier.core.metedata;

import cn.zalmebex.nbquerier.toolkit.SqlUtils;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@Data
@Accessors(chain = true)
@NoArgsConstructor
public class QueryItem implements IQueryItem {

    /**
     * 名字
     */
    private String name;

    /**
     * 表别名名字
     */
    private String tableAlias;
    /**
     * 字段别名
     */
    private String fieldAlias;

    private boolean isFunc;

    private String funcName;

    private List<QueryItem> params;

    private QueryField queryField;

    private String sql;

    private boolean sub;

    public QueryItem(String alias, String field) {
        this.tableAlias = alias;
        this.name = field;
    }

    @Deprecated
    public QueryItem(String field) {
        // Group 1 is the text before the first opening parenthesis, e.g. "count(id)" gives
        // "count"; with no parentheses ReUtil returns null, and a leading parenthesis gives a
        // blank name, both treated as not a function.
        this.funcName = ReUtil.get("([^(]*)\\((.*)\\)", field, 1);
        if (StrUtil.isNotBlank(funcName)) {
            this.isFunc = true;
            this.name = field;
        } else if (StrUtil.contains(field, ".")) {
            // Trace "u.userName as un": tableAlias "u" and name "userName as un", then the space
            // split below gives name "userName" and fieldAlias "as un", and the final conversion
            // makes name "user_name". Only the first two dot-separated segments are read.
            String[] split = field.split("\\.");
            this.tableAlias = StrUtil.toUnderlineCase(split[0]);
            this.name = split[1];
            if (StrUtil.containsAnyIgnoreCase(name, " as ")) {
                String[] splitName = name.split(" ", 2);
                this.name = splitName[0];
                this.fieldAlias = splitName[1];
            }
        } else {
            this.name = field;
        }
        Assert.notEmpty(this.name, "字段名称不能为空");
        // Underscore conversion runs last so it also applies to function text and to a name split
        // off from its alias.
        this.name = StrUtil.toUnderlineCase(this.name);
    }

    @Override
    public String getExpr(String alias) {
        // A raw sql value overrides everything else, including the passed alias.
        if (sql != null) return sql;
        if (isFunc) {
            String param = "";
            if (CollUtil.isNotEmpty(params)) {
                // Each parameter renders with its own tableAlias, not the alias passed here.
                param = StrUtil.join(",", params.stream().map(QueryItem::getExpr).collect(Collectors.toList()));
            }
            return StrUtil.format("{}({})", funcName, param);
        }
        String res = SqlUtils.withAlias(alias, name);
        if (StrUtil.isNotBlank(fieldAlias)) {
            // fieldAlias keeps any leading "as", so only a single space is added before it.
            res += " " + fieldAlias;
        }
        return res;
    }

    @Override
    public String getExpr() {
        return getExpr(tableAlias);
    }

    /**
     * The list is created on first use, so params stays null for items without parameters.
     */
    public void addParam(QueryItem param) {
        if (this.params == null) {
            this.params = new ArrayList<>();
        }
        this.params.add(param);
    }

    public QueryItem getLastParam() {
        // Returns null when there are no parameters.
        return CollUtil.getLast(this.params);
    }
}
