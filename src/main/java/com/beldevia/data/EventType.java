/*
 * Maps each TovaEvent constant to a stored event type row; initTable saves one new EventType per
 * constant in the current session, copying its description and code.
 */
package com.beldevia.data;

import com.beldevia.db.DB;
import com.beldevia.db.Transactional;

import org.hibernate.Session;

/**
 * Equality and hash are by code.
 */
public class EventType {
  private long eventid;
  private String description;
  private String code;

  private EventType() { }

  public EventType(TovaEvent e) {
    setDescription(e.getDescription());
    setCode(e.getCode());
  }

  /**
   * Only the code is compared, so two objects whose descriptions differ are still equal when their
   * codes match.
   */
  public boolean equals(EventType e) {
    return getCode().equals(e.getCode());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof EventType && equals((EventType) o);
  }

  @Override
  public int hashCode() {
    return getCode().hashCode();
  }

  @Transactional
  public static void initTable() {
    Session session = DB.getCurrentSession();
    for (TovaEvent e : TovaEvent.values())
      session.save(new EventType(e));
  }

  private void setDescription(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

  private void setCode(String code) {
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
