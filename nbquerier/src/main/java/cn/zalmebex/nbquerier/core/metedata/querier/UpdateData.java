/*
 * Collects the parts of one update: a map from field to new value, and a list of raw expression
 * strings kept in the order they were added. Callers fill it through put and addExpr, read both
 * collections back through the getters, and can empty both with clear. Equality, hashing and text
 * form depend on exactly these two collections.
 */
package cn.zalmebex.nbquerier.core.metedata.querier;

import cn.zalmebex.nbquerier.core.metedata.inter.INbField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 更新数据
 *
 */
public class UpdateData {

  /**
   * 更新字段和数据映射
   */
  private Map<INbField, Object> updateDataMap = new HashMap<>();
  /**
   * 直接更新表达式
   */
  private List<String> updateExprList = new ArrayList<>();

  public void clear() {
    updateDataMap.clear();
    updateExprList.clear();
  }

  /**
   * The map is a HashMap, so putting a field that is already present replaces its earlier value.
   * By contrast, addExpr keeps duplicate expressions and their order.
   */
  public void put(INbField field, Object data) {
    updateDataMap.put(field, data);
  }

  public void addExpr(String expr) {
    updateExprList.add(expr);
  }

  /**
   * Returns the live map, not a copy, so changes the caller makes show up in this object and in
   * its equals and hashCode.
   */
  public Map<INbField, Object> getUpdateDataMap() {
    return this.updateDataMap;
  }

  public List<String> getUpdateExprList() {
    return this.updateExprList;
  }

  /**
   * Stores the given reference as is, so later put and clear calls write into the caller's map.
   */
  public void setUpdateDataMap(final Map<INbField, Object> updateDataMap) {
    this.updateDataMap = updateDataMap;
  }

  public void setUpdateExprList(final List<String> updateExprList) {
    this.updateExprList = updateExprList;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof UpdateData)) {
      return false;
    }
    final UpdateData other = (UpdateData) o;
    if (!other.canEqual(this)) {
      return false;
    }
    final Object thisUpdateDataMap = this.getUpdateDataMap();
    final Object otherUpdateDataMap = other.getUpdateDataMap();
    if (thisUpdateDataMap == null ? otherUpdateDataMap != null
        : !thisUpdateDataMap.equals(otherUpdateDataMap)) {
      return false;
    }
    final Object thisUpdateExprList = this.getUpdateExprList();
    final Object otherUpdateExprList = other.getUpdateExprList();
    if (thisUpdateExprList == null ? otherUpdateExprList != null
        : !thisUpdateExprList.equals(otherUpdateExprList)) {
      return false;
    }
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof UpdateData;
  }

  @Override
  public int hashCode() {
    // Combines the two collection hashes with multiplier 59, using 43 for a null one. With both
    // collections empty, the empty HashMap hashes to 0 and the empty ArrayList to 1, so 1*59+0 =
    // 59, then 59*59+1 = 3482.
    final int PRIME = 59;
    int result = 1;
    final Object updateDataMapValue = this.getUpdateDataMap();
    result = result * PRIME + (updateDataMapValue == null ? 43 : updateDataMapValue.hashCode());
    final Object updateExprListValue = this.getUpdateExprList();
    result = result * PRIME + (updateExprListValue == null ? 43 : updateExprListValue.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "UpdateData(updateDataMap=" + this.getUpdateDataMap() + ", updateExprList=" + this.getUpdateExprList() + ")";
  }
}
