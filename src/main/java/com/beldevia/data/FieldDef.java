/*
 * Names a user-defined field and flags whether its values are personal health information; the id
 * is only read here, never assigned. Equality and hash code use the name alone, so the name must
 * be non-null before instances are compared or used as map keys.
 */
package com.beldevia.data;

import org.hibernate.Session;

public class FieldDef {
  private Long fielddefid;
  private String name;
  private boolean personal = false;

  public static final String SUBJECT = "SubjectFieldDef";
  public static final String SESSION = "SessionFieldDef";

  @SuppressWarnings("unused")
  protected FieldDef() { }

  public FieldDef(String name) {
    setName(name);
  }

  public FieldDef(String name, boolean personal) {
    setName(name);
    setPersonal(personal);
  }

  @SuppressWarnings("unused")
  public Long getId() {
    return fielddefid;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setPersonal(boolean personal) {
    this.personal = personal;
  }

  public boolean isPersonal() {
    return personal;
  }

  @Override
  public String toString() {
    return getName();
  }

  public void deleteValues(String entity, Session session) {
    String table;
    // The entity constant picks the values table; any other entity string deletes nothing.
    if (entity.equals(SUBJECT))
      table = "customFields";
    else if (entity.equals(SESSION))
      table = "sessionCustomFields";
    else
      return;
    // Runs as native SQL through the given Hibernate session and matches rows by this definition's
    // id.
    int deleted = session.createSQLQuery("DELETE FROM " + table + " WHERE fielddefid = " + fielddefid).executeUpdate();
    System.out.println(deleted + " custom field values for " + name + " deleted.");
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof FieldDef))
      return false;
    FieldDef other = (FieldDef)o;
    return this.getName().equals(other.getName());
  }

  @Override
  public int hashCode() {
    return getName().hashCode();
  }
}
