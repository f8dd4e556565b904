package com.beldevia.db;

import com.beldevia.data.EventType;
import com.beldevia.data.Response;
import com.beldevia.data.TestInfo;
import com.beldevia.data.TestInfo0;
import com.beldevia.data.TovaEvent;
import com.beldevia.util.Progress;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.CacheMode;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.cfg.Configuration;

/**
 * Converts schema version 0 directly to version 2.
 */
public class UpgradeFrom0 implements Upgrader {
	
	// number of test structures to convert at a time
	private final static int FLUSH_RATE = 50;

	public Configuration getMigrationConfiguration() {
		return new Configuration()
			.addClass(TestInfo0.class)
			.addClass(Response.class)
			.addClass(EventType.class);
	}

	public int getMigrationStepCount (Statement st) throws SQLException {
		// Compute estimate of upgrade steps:
		// use 1 flush+clear every FLUSH_RATE structures
		// + 1 for the event type table
		// + 1 for renaming fields
		// + 1 for getting ready
		// + 1 for cleaning up the schema
		ResultSet rs = st.executeQuery("select count(*) from tovatests");
		rs.next();
		// Integer arithmetic; with 100 tests: (100*51+50)/50 = 103, plus 4 gives 107.
		return 4 +  (rs.getInt(1) * (FLUSH_RATE + 1) + FLUSH_RATE) / FLUSH_RATE;
	}
	
	public int upgrade (Session session, Progress progress) throws SQLException {
		
		progress.setNote("Populating event table...");
		progress.step();
		
		List<EventType> eventTypes = new ArrayList<EventType>();
		for (TovaEvent event : TovaEvent.values()) {
			EventType et = new EventType(event);
			eventTypes.add (et);
			session.save(et);
		}
		// TestInfo receives the new event types before any test is loaded.
		TestInfo.setEventTypes(eventTypes);
		
		progress.setNote("Renaming fields...");
		progress.step();
		
		Statement st = session.connection().createStatement();
		// VISUAL is copied into TESTTYPE before the visual column is dropped below.
		st.executeUpdate("update TOVATESTS set TESTTYPE = VISUAL");
		st.close();

		progress.setNote("Loading tests...");
		progress.step();
		// Forward-only scrolling and CacheMode.IGNORE keep memory bounded on large tables.
		ScrollableResults tests = session.createCriteria(TestInfo0.class).setCacheMode(CacheMode.IGNORE).
		    scroll(ScrollMode.FORWARD_ONLY);
		
		// Each pass reads up to FLUSH_RATE rows, one here and the rest in the inner loop, then
		// flushes and clears.
		while (tests.next()) {
			progress.setNote("Converting tests...");
			for (int i = FLUSH_RATE - 1; i > 0; i--) {
				progress.step();
				if (!tests.next()) break;
			}
		    progress.setNote("Flushing...");
			progress.step();
			session.flush();      // flush a batch of updates and release memory 
			session.clear();
		} 
		// Writes the last, partial batch.
		session.flush();          // some may remain
		tests.close();
		
		progress.setNote("Removing obsolete tables...");
		progress.step();
		st = session.connection().createStatement();
		// The old tables are dropped only after every test has been converted.
		st.executeUpdate("drop table TOVATIMES");
		st.executeUpdate("drop table TOVARESPONSES");
		// dropping columns may fail; such failures are ignored
		for(String column : new String[] {"visual", "blocklength", "anticipatorytime"})
			try {
				st.executeUpdate("alter table TOVATESTS drop column " + column);
			} catch (SQLException e) {}
		st.close();

		// The next step run is upgraders[2], so UpgradeFrom1 never runs after this one.
		return 2;
	}

}
