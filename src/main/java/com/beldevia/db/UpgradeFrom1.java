/*
 * Upgrades a database from schema version 1 to 2. It renames the stored three-letter event codes
 * to full names, then saves five further event types through Hibernate.
 */
package com.beldevia.db;

import com.beldevia.data.EventType;
import com.beldevia.data.TovaEvent;
import com.beldevia.util.Progress;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.hibernate.Session;
import org.hibernate.cfg.Configuration;

public class UpgradeFrom1 implements Upgrader {

	public Configuration getMigrationConfiguration() {
		// Only EventType is mapped, so the schema update run before this step can touch only the
		// event type table.
		return new Configuration().addClass(EventType.class);
	}

	public int getMigrationStepCount(Statement st) throws SQLException {
		// One progress step, which is taken before the code conversion.
		return 1;
	}

	public int upgrade(Session session, Progress progress) throws SQLException {
		progress.setNote("Converting to new event codes");
		progress.step();
		// update the event codes
		Connection conn = session.connection();
		Statement st = conn.createStatement();

		// Each update changes only the row holding the old code, so a code that is not present
		// changes nothing.
		st.executeUpdate("update tovaeventtypes set code = 'stop'                    where code = 'stp' ");
		st.executeUpdate("update tovaeventtypes set code = 'tova auditory off'       where code = 'tao' ");
		st.executeUpdate("update tovaeventtypes set code = 'tova auditory target'    where code = 'tat' ");
		st.executeUpdate("update tovaeventtypes set code = 'tova auditory nontarget' where code = 'tan' ");
		st.executeUpdate("update tovaeventtypes set code = 'tova visual focus point' where code = 'tvf' ");
		st.executeUpdate("update tovaeventtypes set code = 'tova visual target'      where code = 'tvt' ");
		st.executeUpdate("update tovaeventtypes set code = 'tova visual nontarget'   where code = 'tvn' ");
		st.executeUpdate("update tovaeventtypes set code = 'microswitch 1 down'      where code = 'm1d' ");
		st.executeUpdate("update tovaeventtypes set code = 'microswitch 1 up'        where code = 'm1u' ");
		st.executeUpdate("update tovaeventtypes set code = 'usbd error'              where code = 'err' ");
		st.close();

		// add the rest
		session.save(new EventType(TovaEvent.TOVA_COUNT_ONE));
		session.save(new EventType(TovaEvent.TOVA_COUNT_TWO));
		session.save(new EventType(TovaEvent.TOVA_COUNT_THREE));
		session.save(new EventType(TovaEvent.START));
		session.save(new EventType(TovaEvent.PAUSE));
		// The flush sends the inserts on the connection before the caller commits it directly.
		session.flush();
		// The caller stores the returned number as the new schema version.
		return 2;
	}

}
