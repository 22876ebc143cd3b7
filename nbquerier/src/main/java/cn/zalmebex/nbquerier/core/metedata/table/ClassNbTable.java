package cn.zalmebex.nbquerier.core.metedata.table;

import cn.zalmebex.nbquerier.core.metedata.OrderInfo;
import cn.zalmebex.nbquerier.core.metedata.PrimaryKey;
import cn.zalmebex.nbquerier.core.metedata.field.ClassNbField;
import cn.zalmebex.nbquerier.core.metedata.inter.INbField;
import cn.zalmebex.nbquerier.core.metedata.inter.INbTable;
import cn.zalmebex.nbquerier.enums.NbFieldType;
import cn.zalmebex.nbquerier.enums.perm.PermType;
import cn.hutool.core.collection.CollUtil;

import java.util.List;

/**
 * 通过Class定义的NbTable
 *
 */
public class ClassNbTable implements INbTable {

  private String tableName;
  private final Class<?> tableClass;
  private List<ClassNbField> fields;
  private String schema;
  private String ds;
  private ClassNbField deleteField;
  private PermType permType;
  private PrimaryKey pk;
  private String description;
  private List<OrderInfo> orderInfos;

  /**
   * Returns the first field of type ORDER and ignores any later ones. It gives null when none
   * matches; with fields still null this depends on how CollUtil.findOne treats a null collection.
   */
  @Override
  public ClassNbField getOrderField() {
    return CollUtil.findOne(fields, field -> field.getFieldType() == NbFieldType.ORDER);
  }

  /**
   * The permission field is chosen only by the literal name "user_id", not by permType. A field
   * with a null name would throw here, since equals is called on the name.
   */
  @Override
  public INbField getPermField() {
    return CollUtil.findOne(fields, field -> field.getName().equals("user_id"));
  }

  /**
   * Only tableClass is set at construction, so every other property stays null until its chained
   * setter runs.
   */
  public ClassNbTable(final Class<?> tableClass) {
    this.tableClass = tableClass;
  }

  @Override
  public String getTableName() {
    return this.tableName;
  }

  public Class<?> getTableClass() {
    return this.tableClass;
  }

  @Override
  public List<ClassNbField> getFields() {
    return this.fields;
  }

  @Override
  public String getSchema() {
    return this.schema;
  }

  @Override
  public String getDs() {
    return this.ds;
  }

  @Override
  public ClassNbField getDeleteField() {
    return this.deleteField;
  }

  @Override
  public PermType getPermType() {
    return this.permType;
  }

  @Override
  public PrimaryKey getPk() {
    return this.pk;
  }

  @Override
  public String getDescription() {
    return this.description;
  }

  @Override
  public List<OrderInfo> getOrderInfos() {
    return this.orderInfos;
  }

  /**
   * Each setter returns this so that table metadata can be built in one chained expression.
   */
  public ClassNbTable setTableName(final String tableName) {
    this.tableName = tableName;
    return this;
  }


  /**
   * The list is stored by reference, so later changes to it by the caller also change getFields,
   * getOrderField and getPermField.
   */
  public ClassNbTable setFields(final List<ClassNbField> fields) {
    this.fields = fields;
    return this;
  }

  public ClassNbTable setSchema(final String schema) {
    this.schema = schema;
    return this;
  }

  public ClassNbTable setDs(final String ds) {
    this.ds = ds;
    return this;
  }

  public ClassNbTable setDeleteField(final ClassNbField deleteField) {
    this.deleteField = deleteField;
    return this;
  }

  public ClassNbTable setPermType(final PermType permType) {
    this.permType = permType;
    return this;
  }

  public ClassNbTable setPk(final PrimaryKey pk) {
    this.pk = pk;
    return this;
  }

  public ClassNbTable setDescription(final String description) {
    this.description = description;
    return this;
  }

  public ClassNbTable setOrderInfos(final List<OrderInfo> orderInfos) {
    this.orderInfos = orderInfos;
    return this;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof ClassNbTable)) {
      return false;
    }
    // Equality compares all ten properties, including the whole fields list, so two tables built
    // from the same class differ whenever any setter received a different value.
    final ClassNbTable other = (ClassNbTable) o;
    // This is the reverse check from the other side; a subclass that narrows canEqual stops a
    // plain ClassNbTable from equalling it.
    if (!other.canEqual((Object) this)) {
      return false;
    }
    final Object this$tableName = this.getTableName();
    final Object other$tableName = other.getTableName();
    if (this$tableName == null ? other$tableName != null
        : !this$tableName.equals(other$tableName)) {
      return false;
    }
    final Object this$tableClass = this.getTableClass();
    final Object other$tableClass = other.getTableClass();
    if (this$tableClass == null ? other$tableClass != null
        : !this$tableClass.equals(other$tableClass)) {
      return false;
    }
    final Object this$fields = this.getFields();
    final Object other$fields = other.getFields();
    if (this$fields == null ? other$fields != null : !this$fields.equals(other$fields)) {
      return false;
    }
    final Object this$schema = this.getSchema();
    final Object other$schema = other.getSchema();
    if (this$schema == null ? other$schema != null : !this$schema.equals(other$schema)) {
      return false;
    }
    final Object this$ds = this.getDs();
    final Object other$ds = other.getDs();
    if (this$ds == null ? other$ds != null : !this$ds.equals(other$ds)) {
      return false;
    }
    final Object this$deleteField = this.getDeleteField();
    final Object other$deleteField = other.getDeleteField();
    if (this$deleteField == null ? other$deleteField != null
        : !this$deleteField.equals(other$deleteField)) {
      return false;
    }
    final Object this$permType = this.getPermType();
    final Object other$permType = other.getPermType();
    if (this$permType == null ? other$permType != null
        : !this$permType.equals(other$permType)) {
      return false;
    }
    final Object this$pk = this.getPk();
    final Object other$pk = other.getPk();
    if (this$pk == null ? other$pk != null : !this$pk.equals(other$pk)) {
      return false;
    }
    final Object this$description = this.getDescription();
    final Object other$description = other.getDescription();
    if (this$description == null ? other$description != null
        : !this$description.equals(other$description)) {
      return false;
    }
    final Object this$orderInfos = this.getOrderInfos();
    final Object other$orderInfos = other.getOrderInfos();
    if (this$orderInfos == null ? other$orderInfos != null
        : !this$orderInfos.equals(other$orderInfos)) {
      return false;
    }
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof ClassNbTable;
  }

  @Override
  public int hashCode() {
    // Uses the same fold as equals, over the same ten properties in the same order, with 43 for
    // null. Every setter changes the result, so an instance should not be mutated while it is a
    // key in a hash-based collection.
    final int PRIME = 59;
    int result = 1;
    final Object $tableName = this.getTableName();
    result = result * PRIME + ($tableName == null ? 43 : $tableName.hashCode());
    final Object $tableClass = this.getTableClass();
    result = result * PRIME + ($tableClass == null ? 43 : $tableClass.hashCode());
    final Object $fields = this.getFields();
    result = result * PRIME + ($fields == null ? 43 : $fields.hashCode());
    final Object $schema = this.getSchema();
    result = result * PRIME + ($schema == null ? 43 : $schema.hashCode());
    final Object $ds = this.getDs();
    result = result * PRIME + ($ds == null ? 43 : $ds.hashCode());
    final Object $deleteField = this.getDeleteField();
    result = result * PRIME + ($deleteField == null ? 43 : $deleteField.hashCode());
    final Object $permType = this.getPermType();
    result = result * PRIME + ($permType == null ? 43 : $permType.hashCode());
    final Object $pk = this.getPk();
    result = result * PRIME + ($pk == null ? 43 : $pk.hashCode());
    final Object $description = this.getDescription();
    result = result * PRIME + ($description == null ? 43 : $description.hashCode());
    final Object $orderInfos = this.getOrderInfos();
    result = result * PRIME + ($orderInfos == null ? 43 : $orderInfos.hashCode());
    return result;
  }

  @Override
  public String toString() {
    // This prints the entire fields list and every nested value, so the output can get long for
    // wide tables.
    return "ClassNbTable(tableName=" + this.getTableName() + ", tableClass=" + this.getTableClass()
        + ", fields=" + this.getFields() + ", schema=" + this.getSchema() + ", ds=" + this.getDs()
        + ", deleteField=" + this.getDeleteField() + ", permType=" + this.getPermType() + ", pk="
        + this.getPk() + ", description=" + this.getDescription() + ", orderInfos="
        + this.getOrderInfos() + ")";
  }
}
