/*
 * Holds the metadata of one table described by a Java class: its name, schema, ds, fields, delete
 * field, permission type, primary key, description and order infos. The class is fixed at
 * construction; every other property is set through chained setters that return this, and is read
 * through the INbTable getters. The order field and permission field are not stored but looked up
 * in the field list on each call, so they follow whatever list setFields installed last.
 */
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
  /**
   * The only final property and the only one the constructor sets; every other property stays null
   * until its setter runs.
   */
  private final Class<?> tableClass;
  /**
   * Scanned in list order by getOrderField and getPermField, so when several fields match, the
   * earlier one wins.
   */
  private List<ClassNbField> fields;
  private String schema;
  private String ds;
  private ClassNbField deleteField;
  private PermType permType;
  private PrimaryKey pk;
  private String description;
  private List<OrderInfo> orderInfos;

  @Override
  public ClassNbField getOrderField() {
    // Returns the first field whose type is ORDER, or null when no field has that type. Nothing is
    // cached, so each call walks the list again.
    return CollUtil.findOne(fields, field -> field.getFieldType() == NbFieldType.ORDER);
  }

  @Override
  public INbField getPermField() {
    // Matches on the exact, case-sensitive name user_id rather than on field type, and returns the
    // first such field or null.
    return CollUtil.findOne(fields, field -> field.getName().equals("user_id"));
  }

  /**
   * Takes only the class; name, fields and the rest must be supplied through the setters before
   * their getters return anything but null.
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
   * Each setter stores the given value by reference and returns this so calls can be chained, for
   * example new ClassNbTable(c).setTableName(n).setFields(list).
   */
  public ClassNbTable setTableName(final String tableName) {
    this.tableName = tableName;
    return this;
  }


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

  /**
   * Two tables are equal only if all ten properties match, each compared with equals, with two
   * nulls counting as equal. The fields and orderInfos lists are compared element by element
   * through List.equals.
   */
  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof ClassNbTable)) {
      return false;
    }
    final ClassNbTable other = (ClassNbTable) o;
    // Asks the other object whether it accepts this one as a peer, so a subclass that narrows
    // canEqual keeps equality symmetric with base instances.
    if (!other.canEqual(this)) {
      return false;
    }
    final Object thisTableName = this.getTableName();
    final Object otherTableName = other.getTableName();
    if (thisTableName == null ? otherTableName != null
        : !thisTableName.equals(otherTableName)) {
      return false;
    }
    final Object thisTableClass = this.getTableClass();
    final Object otherTableClass = other.getTableClass();
    if (thisTableClass == null ? otherTableClass != null
        : !thisTableClass.equals(otherTableClass)) {
      return false;
    }
    final Object thisFields = this.getFields();
    final Object otherFields = other.getFields();
    if (thisFields == null ? otherFields != null : !thisFields.equals(otherFields)) {
      return false;
    }
    final Object thisSchema = this.getSchema();
    final Object otherSchema = other.getSchema();
    if (thisSchema == null ? otherSchema != null : !thisSchema.equals(otherSchema)) {
      return false;
    }
    final Object thisDs = this.getDs();
    final Object otherDs = other.getDs();
    if (thisDs == null ? otherDs != null : !thisDs.equals(otherDs)) {
      return false;
    }
    final Object thisDeleteField = this.getDeleteField();
    final Object otherDeleteField = other.getDeleteField();
    if (thisDeleteField == null ? otherDeleteField != null
        : !thisDeleteField.equals(otherDeleteField)) {
      return false;
    }
    final Object thisPermType = this.getPermType();
    final Object otherPermType = other.getPermType();
    if (thisPermType == null ? otherPermType != null
        : !thisPermType.equals(otherPermType)) {
      return false;
    }
    final Object thisPk = this.getPk();
    final Object otherPk = other.getPk();
    if (thisPk == null ? otherPk != null : !thisPk.equals(otherPk)) {
      return false;
    }
    final Object thisDescription = this.getDescription();
    final Object otherDescription = other.getDescription();
    if (thisDescription == null ? otherDescription != null
        : !thisDescription.equals(otherDescription)) {
      return false;
    }
    final Object thisOrderInfos = this.getOrderInfos();
    final Object otherOrderInfos = other.getOrderInfos();
    if (thisOrderInfos == null ? otherOrderInfos != null
        : !thisOrderInfos.equals(otherOrderInfos)) {
      return false;
    }
    return true;
  }

  /**
   * A subclass that adds state can override this to return false for plain ClassNbTable instances,
   * so they never compare equal to it.
   */
  protected boolean canEqual(final Object other) {
    return other instanceof ClassNbTable;
  }

  /**
   * Folds the ten property hashes in the same order as equals, multiplying by 59 at each step and
   * using 43 for a null value. With every property null, 1*59+43 = 102, then 102*59+43 = 6061, and
   * so on. Because it reads properties the setters can replace, the hash changes after any setter
   * call that alters a value.
   */
  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final Object tableNameValue = this.getTableName();
    result = result * PRIME + (tableNameValue == null ? 43 : tableNameValue.hashCode());
    final Object tableClassValue = this.getTableClass();
    result = result * PRIME + (tableClassValue == null ? 43 : tableClassValue.hashCode());
    final Object fieldsValue = this.getFields();
    result = result * PRIME + (fieldsValue == null ? 43 : fieldsValue.hashCode());
    final Object schemaValue = this.getSchema();
    result = result * PRIME + (schemaValue == null ? 43 : schemaValue.hashCode());
    final Object dsValue = this.getDs();
    result = result * PRIME + (dsValue == null ? 43 : dsValue.hashCode());
    final Object deleteFieldValue = this.getDeleteField();
    result = result * PRIME + (deleteFieldValue == null ? 43 : deleteFieldValue.hashCode());
    final Object permTypeValue = this.getPermType();
    result = result * PRIME + (permTypeValue == null ? 43 : permTypeValue.hashCode());
    final Object pkValue = this.getPk();
    result = result * PRIME + (pkValue == null ? 43 : pkValue.hashCode());
    final Object descriptionValue = this.getDescription();
    result = result * PRIME + (descriptionValue == null ? 43 : descriptionValue.hashCode());
    final Object orderInfosValue = this.getOrderInfos();
    result = result * PRIME + (orderInfosValue == null ? 43 : orderInfosValue.hashCode());
    return result;
  }

  @Override
  public String toString() {
    // Lists all ten properties in declaration order; the fields list prints through each
    // ClassNbField's own toString.
    return "ClassNbTable(tableName=" + this.getTableName() + ", tableClass=" + this.getTableClass()
        + ", fields=" + this.getFields() + ", schema=" + this.getSchema() + ", ds=" + this.getDs()
        + ", deleteField=" + this.getDeleteField() + ", permType=" + this.getPermType() + ", pk="
        + this.getPk() + ", description=" + this.getDescription() + ", orderInfos="
        + this.getOrderInfos() + ")";
  }
}
