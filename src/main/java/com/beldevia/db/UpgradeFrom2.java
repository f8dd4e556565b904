/*
 * Drops the weight and height columns from TOVATESTS with plain SQL over the Hibernate session's
 * JDBC connection, reports one progress step, and returns 3.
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

public class UpgradeFrom2 implements Upgrader {
  public Configuration getMigrationConfiguration() {
    return new Configuration().addClass(SubjectInfo.class).
                               addClass(SessionInfo.class).
                               addClass(EventType.class);
  }

  public int getMigrationStepCount(Statement st) throws SQLException {
    // Deleting fields always takes one step to do all.
    return 1;
  }

  public int upgrade(Session session, Progress progress)
      throws SQLException {
    progress.setNote("Removing obsolete fields...");
    progress.step();
    Statement st = session.connection().createStatement();
    // Each column gets its own try, so a failure dropping one still lets the other be dropped.
    for (String column : new String[] { "weight", "height" }) {
      try {
        st.executeUpdate("alter table TOVATESTS drop column " + column);
      }
      catch (SQLException e) {
        // column may already be gone, ignore exceptions
      }
    }
    // The statement is reached and closed even when both drops fail, since those errors are
    // caught.
    st.close();
    return 3;
  }
}
