/*
 * Moves the database schema from version 12 to 13 through the Hibernate session's JDBC connection.
 * It adds a guid column to TOVASCHEMA and fills it with one random UUID. It then sets BLIND to 0
 * on every SUBJECTS row. Each stage reports one progress step, matching the step count announced
 * beforehand.
 */
package com.beldevia.db;

import com.beldevia.data.SubjectInfo;
import com.beldevia.util.Progress;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import org.hibernate.Session;
import org.hibernate.cfg.Configuration;

/**
 * Implements upgrade from database version 12 to version 13.
 * <ul>
 * <li>Add TOVA "guid" to db.
 * <li>Initialize SubjectInfo BLIND column.
 * </ul>
 */
public class UpgradeFrom12 implements Upgrader
{
	@Override
	public Configuration getMigrationConfiguration()
	{
		return new Configuration().addClass(SubjectInfo.class);
	}

	@Override
	public int getMigrationStepCount(Statement st) throws SQLException
	{
		// Fixed at two, matching the two progress.step calls in upgrade.
		return 2;
	}

	@Override
	public int upgrade(Session session, Progress progress) throws SQLException
	{
		// A single UUID for the whole database. Its 36-character string form fits the varchar(36)
		// column.
		String guid = UUID.randomUUID().toString();

		progress.setNote("Adding database GUID column...");
		progress.step();
		Statement st = session.connection().createStatement();
		st.executeUpdate("alter table TOVASCHEMA add guid varchar(36)");
		st.close();

		// Flushes pending session work before the new column is written.
		session.flush();
		st = session.connection().createStatement();
		st.executeUpdate("update TOVASCHEMA set guid = '" + guid + "'");
		st.close();

		progress.setNote("Adding subject BLIND column...");
		progress.step();
		st = session.connection().createStatement();
		st.executeUpdate("update SUBJECTS set BLIND = 0");
		st.close();

		// Returns the schema version reached after the upgrade.
		return 13;
	}
}
