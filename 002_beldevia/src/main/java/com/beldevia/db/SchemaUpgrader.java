/*
 * Creates or upgrades the application's embedded database so its schema matches the Hibernate
 * mappings of SubjectInfo, SessionInfo and EventType. A new database gets the full creation script
 * and a version row set to the number of upgraders. An existing database is stepped forward one
 * Upgrader at a time, starting from the stored version. Each step applies its own mapping's update
 * script, converts data through a Hibernate session on the same connection, and records the new
 * version in one transaction. The connection is closed on every exit except the error-dialog exit.
 */
package com.beldevia.db;

import com.beldevia.data.EventType;
import com.beldevia.data.SessionInfo;
import com.beldevia.data.SubjectInfo;
import com.beldevia.ui.ErrorDialog;
import com.beldevia.util.Progress;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.dialect.Dialect;
import org.hibernate.tool.hbm2ddl.DatabaseMetadata;

public class SchemaUpgrader {
    /**
     * Indexed by schema version: upgraders[v] converts a database at version v, and the array
     * length (12) is the current version.
     */
    private static final Upgrader[] upgraders = {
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
        };
        
    /**
     * Check the versions of the schema and software and
     * upgrade the schema as neccessary.
     * Create the database if it doesn't already exist.
     */
    public static Configuration checkVersion (Progress progress, Properties dbprops, boolean exists) throws SQLException {
        // check for existence of the database
        String location = dbprops.getProperty(Environment.URL);
        // With twelve upgraders a fresh database is stamped 12, and any stored version below 12 is
        // upgraded.
        int current = upgraders.length;
        int version = 0;
        
        Connection conn = null;
        try {
            // Embedded Derby only allows access by single VM
            // use "upgrade=true" only if database exists
            conn = DriverManager.getConnection(location + (exists?"":";create=true"));
        } catch (SQLException e) {
            if (!exists)
                throw e;
            try {
                conn = DriverManager.getConnection(location + ";upgrade=true");
            } catch (SQLException ex) {
                new ErrorDialog (ex, "The T.O.V.A. database does not allow access by multiple simultaneous users.", true);
                System.exit(1);
            } 
        }
        Statement st = conn.createStatement();
                
        // create the schema version table if it doesn't already exist
        try {
            // On an existing database the table is already there, so the failure is swallowed and
            // the stored row is left as it is.
            st.executeUpdate ("create table tovaschema (version integer, next_subject integer)");
        } catch (SQLException e) {}
        
        // build the new schema
        Configuration currentconf = new Configuration()
        // be sure to update this list if adding new databases files
        .addClass(SubjectInfo.class)
        .addClass(SessionInfo.class)
        .addClass(EventType.class)
        .addProperties(dbprops);
        // The same dialect serves both the creation script and every upgrade's update script.
        Dialect dialect = currentconf.buildSettings().getDialect();

        if (!exists) {
            // Schema creation and the version row commit together, so a failure leaves no
            // half-built database stamped as current.
            conn.setAutoCommit(false);
            try {
                // just create the whole schema
                for (String update : currentconf.generateSchemaCreationScript(dialect))
                    st.executeUpdate(update);
                st.executeUpdate("insert into tovaschema (version, next_subject) values (" + current + ", 1)");
                conn.commit();
            } catch (SQLException e) {
                try {
                    conn.rollback();
                } finally {
                    st.close();
                    conn.close();
                }
                throw e;
            }
            st.close();
            conn.close();
            return currentconf;
        }
        
        // If the table has no row, version stays 0 and every upgrader runs from the first.
        ResultSet rs = st.executeQuery ("select version from tovaschema");
        if (rs.next())
            version = rs.getInt (1);
        rs.close();
                
        if (version > current) {
            st.close();
            conn.close();
            // can't use older software on a newer database
            throw new SQLException ("Can't use old software on a newer database!");
        }
        
        // upgrade the schema one version at a time, each in its own transaction
        conn.setAutoCommit(false);
        // The loop advances to whatever version upgrade() returns, not version+1. For example, a
        // database at 0 runs UpgradeFrom0, which returns 2, so upgraders[1] is skipped and
        // upgraders[2] runs next.
        while (version < current) {
            try {
                Upgrader upgrader = upgraders[version];
                progress.activate();
                progress.setNote ("Upgrading to schema version " + version + "...");
                // The two extra steps beyond the upgrader's own estimate cover this setup and the
                // commit step below.
                progress.setMaximum (2 + upgrader.getMigrationStepCount (st));
                progress.setProgress (0);
        
                // restructure
                Configuration conf = upgrader.getMigrationConfiguration();
                conf.addProperties (dbprops);
                // Metadata is read again on each pass so the update script sees the schema left by
                // the previous committed step.
                DatabaseMetadata dbmeta = new DatabaseMetadata (conn, dialect);
                for (String update : conf.generateSchemaUpdateScript(dialect, dbmeta))
                    st.executeUpdate (update);
                
                // data conversion
                SessionFactory factory = conf.buildSessionFactory();
                // Opening the session on this connection puts Hibernate's writes in the same
                // transaction as the raw statements, so they commit or roll back together.
                Session session = factory.openSession (conn);
                try {
                    version = upgrader.upgrade (session, progress);
                } finally {
                    session.close();
                    factory.close();
                }
            
                // commit the changes to the database
                progress.setNote ("Committing to database...");
                progress.step();
                // The version is written in the same transaction as the step's changes. A failure
                // rolls back only the current step, and the earlier steps stay committed.
                st.executeUpdate ("update tovaschema set version = " + version);
                conn.commit();
            } catch (SQLException e) {
                try {
                    conn.rollback();
                } finally {
                    st.close();
                    conn.close();
                }
                throw e;
            }
        }
        st.close();
        conn.close();
        return currentconf;
    }

}
