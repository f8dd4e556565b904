/*
 * Drops GROUPNUM and MIDDLE_NAME from SUBJECTS and widens TOVATESTS.COMMENTS to varchar(480),
 * treating each of the three statements as optional, then returns 4.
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

public class UpgradeFrom3 implements Upgrader {
  public Configuration getMigrationConfiguration() {
    return new Configuration().addClass(SessionInfo.class).
                               addClass(SubjectInfo.class).
                               addClass(EventType.class);
  }

  public int getMigrationStepCount(Statement st) throws SQLException {
    return 1;
  }

  /**
   * Calls nothing on progress, so no note or step is shown for this upgrade.
   */
  public int upgrade(Session session, Progress progress)
      throws SQLException {
    Statement st = session.connection().createStatement();
    // Each change sits in its own try, so one failure neither aborts the upgrade nor skips the
    // later statements.
    try {
      st.executeUpdate("alter table SUBJECTS drop column GROUPNUM");
    }
    catch (SQLException e) {
      // column may not exist, ignore
    }
    try {
      st.executeUpdate("alter table SUBJECTS drop column MIDDLE_NAME");
    }
    catch (SQLException e) {
      // column may not exist, ignore
    }
    try {
      st.executeUpdate("alter table TOVATESTS alter column COMMENTS "
          + "set data type varchar(480)");
    }
    catch (SQLException e) {
      // existing comments may not fit; keep the old column size
    }
    st.close();
    return 4;
  }
}
