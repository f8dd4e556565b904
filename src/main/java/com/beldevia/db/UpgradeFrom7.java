/*
 * Adds an integer next_subject column to TOVASCHEMA, tries to widen TOVATESTS.COMMENTS to
 * varchar(1024), sets next_subject to 1 on every row, and returns 8.
 */
package com.beldevia.db;

import com.beldevia.util.Progress;

import java.sql.SQLException;
import java.sql.Statement;

import org.hibernate.Session;
import org.hibernate.cfg.Configuration;

public class UpgradeFrom7 implements Upgrader {
  /**
   * Every change below is raw SQL, so no class needs mapping.
   */
  public Configuration getMigrationConfiguration() {
    // No mapped classes.
    return new Configuration();
  }

  public int getMigrationStepCount(Statement st) throws SQLException {
    return 1;
  }

  public int upgrade(Session session, Progress progress)
      throws SQLException {
    progress.setNote("Adding next_subject column...");
    progress.step();
    Statement st = session.connection().createStatement();
    // Not in a try: if the column already exists, the SQLException aborts this upgrade before the
    // size change or the update.
    st.executeUpdate("alter table TOVASCHEMA add next_subject integer");
    try {
      st.executeUpdate("alter table TOVATESTS alter column COMMENTS "
          + "set data type varchar(1024)");
    }
    catch (SQLException e) {
      // keep the old column size if the change fails
    }
    st.close();
    // Flush before filling in the new column.
    session.flush();
    st = session.connection().createStatement();
    // Sets 1 on all rows of TOVASCHEMA.
    st.executeUpdate("update TOVASCHEMA set next_subject = 1");
    st.close();
    return 8;
  }
}
