/*
 * Opens the database over JDBC, brings its schema to the current version and returns the Hibernate
 * configuration for that schema. A new database gets the full creation script, a tovaschema row
 * holding the current version and a random guid, all in one commit. An existing database has its
 * stored version read, then runs the upgrader at that index and continues from whatever version
 * the upgrader returns. Each upgrader runs in its own transaction: the schema update script, then
 * the data migration through a session on the same connection, then the version write and commit.
 */
package com.beldevia.db;

import com.beldevia.data.EventType;
import com.beldevia.data.SessionInfo;
import com.beldevia.data.SubjectInfo;
import com.beldevia.util.Progress;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.tool.hbm2ddl.DatabaseMetadata;

public class SchemaUpgrader {
	/**
	 * The upgrader at index n migrates from schema version n, so the array length is the current
	 * version, and adding an upgrader raises it by one.
	 */
	private static final Upgrader[] upgraders = new Upgrader[] {
			new UpgradeFrom0(),
			new UpgradeFrom1(),
			new UpgradeFrom2(),
			new UpgradeFrom3(),
			new UpgradeFrom4(),
			new UpgradeFrom5(),
			new UpgradeFrom6(),
			new UpgradeFrom7(),
			new UpgradeFrom8(),
			new UpgradeFrom9(),
			new UpgradeFrom10(),
			new UpgradeFrom11(),
			new UpgradeFrom12(),
	};
	
	public static Configuration checkVersion(Progress progress, Properties dbprops, boolean exists)
		throws SQLException
	{
		String location = dbprops.getProperty("hibernate.connection.url");
		int current = upgraders.length;
		int version = 0;
		Connection connection = null;
		try {
			// open (and possibly create) the database
			// if it uses an old schema, this opens the db manually rather than using hibernate
			connection = DriverManager.getConnection(location + (exists ? "" : ";create=true"));
		} catch (SQLException e0) {
			// A failed create is never retried; only an existing database falls back to an upgrade
			// connection.
			if (!exists) {
				throw new SQLException("A new database could not be created at that path.", e0);
			} else {
				// upgrade old db format by using an embedded JDBC connection
				try {
					connection = DriverManager.getConnection(location + ";upgrade=true");
				} catch (SQLException e1) {
					throw new SQLException("Perhaps another instance has already locked the database? The " +
							"T.O.V.A. database does not allow access by multiple simultaneous users.", e1);
				}
			}
		}
		Statement statement = connection.createStatement();

		// ensure that the tovaschema table exists
		try {
			// Any failure is ignored, so databases that already have the table carry on.
			statement.executeUpdate("create table tovaschema (version integer, next_subject integer)");
		} catch (SQLException e) {
			// ignore exceptions - table probably already exists
		}
		
		Configuration currentconf = new Configuration()
				.addClass(SubjectInfo.class)
				.addClass(SessionInfo.class)
				.addClass(EventType.class)
				.addProperties(dbprops);
		// This dialect, taken from the current mappings, also drives every migration script below.
		Dialect dialect = currentconf.buildSettings().getDialect();
		
		if (!exists) {
			// new database - create the current schema
			connection.setAutoCommit(false);
			try {
				// The creation statements, the version row and the guid share one transaction, so
				// a failure rolls back to an empty database.
				for (String update : currentconf.generateSchemaCreationScript(dialect)) {
					statement.executeUpdate(update);
				}
				// Storing the current version means no upgrader runs on the next open;
				// next_subject starts at 1.
				statement.executeUpdate("insert into tovaschema (version, next_subject) values ("+current+", 1)");
				// The database GUID column that UpgradeFrom12 adds to older databases.
				statement.executeUpdate("alter table tovaschema add guid varchar(36)");
				PreparedStatement setGuid = connection.prepareStatement("update tovaschema set guid = ?");
				setGuid.setString(1, UUID.randomUUID().toString());
				setGuid.executeUpdate();
				setGuid.close();
				connection.commit();
			} catch (SQLException e) {
				try {
					connection.rollback();
				} finally {
					statement.close();
					connection.close();
				}
				throw e;
			}
			statement.close();
			connection.close();
			return currentconf;
		}
		
		// read the current version
		{
			// If the table has no row, version stays 0 and every upgrader runs from the first.
			ResultSet rs = statement.executeQuery("select version from tovaschema");
			if (rs.next())
				version = rs.getInt(1);
			rs.close();
		}
		// For example, with 13 upgraders a stored version of 14 is refused.
		if (version > current) {
			statement.close();
			connection.close();
			throw new SQLException("Can't use old software on a newer database!");
		}
		
		// disable autocommit for all upgrades
		connection.setAutoCommit(false);
		
		// perform any migrations that are necessary
		while (version < current) {
			try {
				Upgrader upgrader = upgraders[version];
				progress.activate();
				progress.setNote("Upgrading to schema version "+version+"...");
				// The maximum is two above the upgrader's own step count; one of those steps is
				// taken just before the commit.
				progress.setMaximum(2 + upgrader.getMigrationStepCount(statement));
				progress.setProgress(0);
	
				// update schema with migration configuration
				Configuration conf = upgrader.getMigrationConfiguration();
				conf.addProperties(dbprops);
				// The metadata is read from the live connection, so the update script only adds
				// what the database lacks.
				DatabaseMetadata dbmeta = new DatabaseMetadata(connection, dialect);
				for (String update : conf.generateSchemaUpdateScript(dialect, dbmeta)) {
					statement.executeUpdate(update);
				}
				
				// perform data migrations
				SessionFactory factory = conf.buildSessionFactory();
				// Sharing the connection puts the data migration in the same transaction as the
				// schema changes, and both commit or roll back together.
				Session session = factory.openSession(connection);
				try {
					// The returned version picks the next upgrader and is the value stored below.
					version = upgrader.upgrade(session, progress);
				} finally {
					session.close();
					factory.close();
				}
				progress.setNote("Committing to database...");
				progress.step();
				// The version is written in the migration's transaction, so a failure leaves the
				// last committed version in place.
				statement.executeUpdate("update tovaschema set version = "+version);
				connection.commit();
			} catch (SQLException e) {
				try {
					// The connection is closed even if the rollback throws, and the original
					// exception is then rethrown.
					connection.rollback();
				} finally {
					statement.close();
					connection.close();
				}
				throw e;
			}
		}
		statement.close();
		connection.close();
		
		// initialize hibernate for the new version of the schema
		return currentconf;
	}
}
