/*
 * Gives every stored test session a random UUID as its GUID, then reports schema version 12.
 * SchemaUpgrader calls getMigrationStepCount before upgrade, and that call stores the count in
 * sessionCount for the progress notes.
 */
package com.beldevia.db;

import com.beldevia.data.EventType;
import com.beldevia.data.SessionInfo;
import com.beldevia.data.SubjectInfo;
import com.beldevia.util.Progress;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import org.hibernate.CacheMode;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

public class UpgradeFrom10 implements Upgrader {
  int sessionCount = 0;

  public Configuration getMigrationConfiguration() {
    return new Configuration().addClass(SessionInfo.class).
                               addClass(SubjectInfo.class).
                               addClass(EventType.class);
  }

  /**
   * Example: 45 sessions give 1 + 45 + 45/20 = 1 + 45 + 2 = 48 steps.
   */
  public int getMigrationStepCount(Statement st) throws SQLException {
    // Count sessions so the step count scales with the database
    ResultSet r = st.executeQuery("select count(*) from sessions");
    r.next();
    sessionCount = r.getInt(1);

    // 1 step for loading sessions
    // 1 step per session for assigning its guid
    // 1 step per 20 sessions for clearing the cache
    return 1 + (sessionCount + (sessionCount / 20));
  }

  public int upgrade(Session session, Progress progress)
      throws SQLException {
    progress.setNote("Loading tests...");
    progress.step();
    Transaction tx = session.beginTransaction();
    // Forward-only scrolling with the cache ignored reads sessions one at a time instead of
    // loading them all at once.
    ScrollableResults sessions = session
        .createCriteria(SessionInfo.class)
        .setCacheMode(CacheMode.IGNORE)
        .scroll(ScrollMode.FORWARD_ONLY);
    int count = 0;
    while (sessions.next()) {
      progress.setNote("Assigning guids to sessions ("
          + (count + 1)
          + "/"
          + sessionCount
          + ")...");
      progress.step();
      SessionInfo s = 
          (SessionInfo) sessions.get(0);
      s.setGuid(UUID.randomUUID().toString());
      
      count++;
      
      // With 45 sessions this runs at 20 and 40, so it takes the two clearing steps that were
      // counted; clearing drops the sessions already updated from memory.
      if (count % 20 == 0) {
        progress.setNote("Clearing cache...");
        progress.step();
        session.flush();
        session.clear();
      }
    }
    sessions.close();
    tx.commit();
    // SchemaUpgrader stores this as the new version and continues at upgraders[12].
    return 12;
  }
}
