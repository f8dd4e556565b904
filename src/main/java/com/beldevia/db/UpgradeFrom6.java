/*
 * Inserts event types for the ISR_OVERRUN and EVENT_LIST_EXHAUSTED codes through Hibernate,
 * mapping only EventType, the one entity it saves, and returns 7.
 */
package com.beldevia.db;

import com.beldevia.data.EventType;
import com.beldevia.data.TovaEvent;
import com.beldevia.util.Progress;

import java.sql.SQLException;
import java.sql.Statement;

import org.hibernate.Session;
import org.hibernate.cfg.Configuration;

public class UpgradeFrom6 implements Upgrader {
  public Configuration getMigrationConfiguration() {
    return new Configuration().addClass(EventType.class);
  }

  public int getMigrationStepCount(Statement st) throws SQLException {
    return 1;
  }

  public int upgrade(Session session, Progress progress)
      throws SQLException {
    progress.setNote("Adding new event codes");
    progress.step();
    session.save(new EventType(TovaEvent.ISR_OVERRUN));
    session.save(new EventType(TovaEvent.EVENT_LIST_EXHAUSTED));
    // flush writes both inserts to the database before returning.
    session.flush();
    return 7;
  }
}
