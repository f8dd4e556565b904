/*
 * Opens an embedded Derby database through Hibernate and hands out sessions bound to the calling
 * thread. init checks or creates the data directory, builds the session factory from the
 * configuration returned by SchemaUpgrader.checkVersion, and then sets ready and wakes threads
 * blocked in before. A new database is then seeded with the event table and a sample subject.
 * before, afterReturning and afterThrowing begin, commit and roll back a transaction on the
 * thread's current session, so before must come first on the same thread. The ready flag and the
 * progress dialog are shared under the DB.class monitor.
 */
package com.beldevia.db;

import com.beldevia.data.EventType;
import com.beldevia.data.TestInfo;
import com.beldevia.reports.ImportTova8Handler;
import com.beldevia.ui.ErrorDialog;
import com.beldevia.ui.OpenDBProgressDialog;
import com.beldevia.util.Progress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.sax.SAXSource;

import org.apache.derby.jdbc.EmbeddedDriver;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Criterion;
import org.xml.sax.InputSource;

/** This class starts up Derby and provides access to the Hibernate session
 *  factory.
 */

public class DB {
    private static final Logger logger = Logger.getLogger( DB.class );

    private static Progress progress;
    private static boolean ready;

    public static boolean isReady() {
        return ready;
    }

    /**
     * Ends the process with status 1 if init fails; otherwise init finishes the progress dialog.
     */
    public static void initForStartup( OpenDBProgressDialog progress, String dataDir ) {
        if ( !init( progress, dataDir, true ) )
        	System.exit( 1 );
    }

	/**
	 * Returns false after an ErrorDialog when the path is not a directory, when a non-empty
	 * directory lacks service.properties, or when the schema check throws SQLException; a failed
	 * sample import still returns true.
	 */
	public static boolean init( OpenDBProgressDialog progress, String dataDir, boolean finishProgress ) {
        String errorMsg = "Failed to open database at '" + dataDir + "'.";

        File dataDirFile = new File( dataDir );
        boolean exists = dataDirFile.exists();

        if ( exists ) {
            if ( !dataDirFile.isDirectory() ) {
                new ErrorDialog( progress, errorMsg + "\n\n" + "'" + dataDirFile + "' is not a path." );
                return false;
            }

            // An empty directory can be deleted and is then treated as absent.
            boolean isEmpty = dataDirFile.delete();
            if ( isEmpty )
                exists = false;

            // A non-empty directory counts as a database only if it holds Derby's
            // service.properties file.
            if ( !isEmpty && !( new File( dataDir, "service.properties" ) ).exists() ) {
                new ErrorDialog( progress, errorMsg + "\n\n" + "The directory may not be empty, but does not appear to contain a database." );
                return false;
            }
        }

        // The blocking progress note is shown only when a new database will be created.
        if( !exists ) {
            progress.setNote( "Please wait: creating T.O.V.A. database..." );
            progress.setDialogToBlock();
            progress.activate();
        }

        // Published so that threads waiting in before can bring the dialog up; it is cleared again
        // once ready is set.
        synchronized( DB.class ) {
            DB.progress = progress;
        }

        Properties dbprops = new Properties();
        dbprops.setProperty( "hibernate.dialect", "org.hibernate.dialect.DerbyDialect" );
        dbprops.setProperty( "hibernate.connection.driver_class", "org.apache.derby.jdbc.EmbeddedDriver" );
        dbprops.setProperty( "hibernate.connection.url", "jdbc:derby:" + dataDir );

        logger.fatal( "starting up Derby database driver - " + dataDir );
        new EmbeddedDriver();
        Runtime.getRuntime().addShutdownHook( new ShutdownDB() );

        Configuration conf;
        try {
            // exists tells checkVersion whether it is opening or creating the database; the thread
            // context class makes getCurrentSession return one session per thread.
            conf = SchemaUpgrader.checkVersion( progress, dbprops, exists );
            sessions = conf
                .setProperty( "hibernate.current_session_context_class", "thread" )
                .setProperty( "hibernate.jdbc.batch_size", "50" )
                .setInterceptor( UpdateInterceptor.getInstance() )
                .buildSessionFactory();
        } catch( SQLException e ) {
            new ErrorDialog( e, errorMsg, true );
            return false;
        }

        // sessions is assigned before this block, so a thread that sees ready under the same lock
        // also sees the session factory.
        synchronized( DB.class ) {
            ready = true;
            DB.progress = null;
            DB.class.notifyAll(); // threads in "before" may resume
        }

        // Event types are loaded on every start, after ready is set, while the event table is
        // filled only for a new database.
        if( !exists ) {
            progress.setNote( "Adding event table..." );
            EventType.initTable();
        }
        TestInfo.loadEventTypes();
        if ( !exists ) {
            progress.setNote( "Adding sample subject..." );
            try {
                // The sample tests come from Sample.xml on the system class path, and an
                // IOException skips them without failing init.
                InputStream in = ClassLoader.getSystemResource( "Sample.xml" ).openStream();
                try {
                    List<TestInfo> tests = ( new ImportTova8Handler( CustomFields.getFields(), null, null ) ).importSource( new SAXSource( new InputSource( in ) ) );
                    for ( TestInfo test : tests )
                        saveTest( test );
                } finally {
                    in.close();
                }
            } catch ( IOException e ) {
            	// ignore
            }
        }

        if ( finishProgress )
            progress.done();
        
        return true;
	}

	@Transactional
	private static void saveTest( TestInfo test ) {
        // The subject is saved before the test that refers to it.
        DB.getCurrentSession().save( test.getSubject() );
        DB.getCurrentSession().save( test );
	}

    /**
     * Shutdown hook that stops HibernateQueryListModel and then shuts down the whole Derby engine;
     * any Throwable is swallowed so that JVM exit goes on.
     */
    private static class ShutdownDB extends Thread {
		public void run() {
            HibernateQueryListModel.stop();
            try {
                try {
                    DriverManager.getConnection( "jdbc:derby:;shutdown=true" );
                } catch( SQLException e ) {
                    // This will always throw an SQLException,
                    // so we ignore it if it happens as expected.
                } catch( Exception e ) {
                    logger.warn( "May have shut down too soon?", e );
                }
                logger.fatal( "shut down Derby database driver" );
            } catch( Throwable e ) {
                // Don't prevent shutdown once it has started.
            }
        }
    }

	/**
	 * Set by init; getCurrentSession and the query helpers need a successful init first.
	 */
	private static SessionFactory sessions;

    public static Session getCurrentSession() {
        return sessions.getCurrentSession();
    }

    @SuppressWarnings("unchecked")
    public static <E> List<E> query( Class<E> entity ) {
        Criteria c = getCurrentSession().createCriteria( entity );
        List<E> ret = (List<E>) c.list();
        return ret;
    }

    @SuppressWarnings("unchecked")
    public static <E> List<E> query( Class<E> entity, Criterion query ) {
        Criteria c = getCurrentSession().createCriteria( entity ).add( query );
        List<E> ret = (List<E>) c.list();
        return ret;
    }

    /**
     * The id of this database: TOVASCHEMA.guid, the column UpgradeFrom12 adds; null when the schema has none.
     */
    @Transactional
    public static String getGuid() {
        try {
            // setMaxResults(1) keeps uniqueResult from failing when the table has several rows,
            // and a Hibernate error, such as a missing column, gives null.
            return (String) getCurrentSession().createSQLQuery( "select guid from TOVASCHEMA" ).setMaxResults( 1 ).uniqueResult();
        } catch( org.hibernate.HibernateException e ) {
            return null;
        }
    }

    /* package */ static void before( boolean readonly ) {
        // Blocks until init sets ready, activating the progress dialog meanwhile. Read-only work
        // uses manual flush so that nothing is flushed automatically, and then a transaction
        // begins on the thread's session.
        synchronized( DB.class ) {
            if( !ready ) {
                // Wait until init has finished opening the database.
                try {
                    if( progress != null )
                        progress.activate();
                    DB.class.wait();
                } catch( InterruptedException e ) {
                    throw new RuntimeException( e );
                }
            }
        }
        Session session = sessions.getCurrentSession();
        session.setFlushMode( (readonly ? FlushMode.MANUAL : FlushMode.AUTO));
        session.beginTransaction();
	}

	/* package */ static void afterReturning() {
        // Commits the transaction that before began on this thread.
        sessions.getCurrentSession().getTransaction().commit();
	}

	/* package */ static void afterThrowing() {
        try {
            sessions.getCurrentSession().getTransaction().rollback();
        } catch( Exception e ) {
            // Ignore error: we don't care once we have an outstanding
            // exception to throw.
        }
	}
}
