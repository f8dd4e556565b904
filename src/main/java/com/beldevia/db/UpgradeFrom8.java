/*
 * Maps SessionInfo, SubjectInfo and EventType for the migration but changes nothing in the
 * database.
 */
package com.beldevia.db;

import com.beldevia.data.EventType;
import com.beldevia.data.SessionInfo;
import com.beldevia.data.SubjectInfo;
import com.beldevia.util.Progress;

import java.sql.SQLException;
import java.sql.Statement;

import org.hibernate.Session;
import org.hibernate.cfg.Configuration;

public class UpgradeFrom8 implements Upgrader {
  public Configuration getMigrationConfiguration() {
    return new Configuration().addClass(SessionInfo.class).
                               addClass(SubjectInfo.class).
                               addClass(EventType.class);
  }

  public int getMigrationStepCount(Statement st) throws SQLException {
    return 1;
  }

  /**
   * Returns 9 with no statement run and no progress note.
   */
  public int upgrade(Session session, Progress progress)
      throws SQLException {
    return 9;
  }
}
