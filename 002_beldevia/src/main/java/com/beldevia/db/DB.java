/*
 * Holds the process-wide Hibernate SessionFactory over an embedded Derby database in dataDir. init
 * builds the configuration through SchemaUpgrader, then sets ready and wakes threads blocked in
 * before. On first run, init also fills the event table and imports a sample subject. before,
 * afterReturning and afterThrowing open, commit and roll back a transaction on the calling
 * thread's current session. A shutdown hook stops Derby when the JVM exits.
 */
package com.beldevia.db;

import com.beldevia.data.EventType;
import com.beldevia.data.TestInfo;
import com.beldevia.reports.ImportTova8Handler;
import com.beldevia.ui.OpenDBProgressDialog;
import com.beldevia.ui.SubjectsFrame;
import com.beldevia.ui.TOptionPane;
import com.beldevia.util.Progress;

import java.awt.Dialog;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.sax.SAXSource;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Criterion;
import org.xml.sax.InputSource;

/**
 * Hibernate interface.
 */
public class DB {
	private static final Logger logger = Logger.getLogger(DB.class);
	private static Progress progress;
	private static boolean ready;
	private static SessionFactory sessions;

	//
	//  Hibernate interface
	//

	/** Start up any database connections. */
	public static void init(Progress progress, String dataDir) {
		// A missing data directory means first run. It is passed to SchemaUpgrader and gates the
		// steps below. In that case progress must be an OpenDBProgressDialog, or the cast throws
		// ClassCastException.
		boolean exists = (new File(dataDir)).exists();

		if( !exists ) {
			progress.setNote("Please wait: creating T.O.V.A. database...");
			((OpenDBProgressDialog) progress).setDialogToBlock();
			progress.activate();
		}

		// Published under the DB.class lock so that another thread waiting in before can activate
		// the same progress display.
		synchronized( DB.class ) {
			DB.progress = progress;
		}

		Properties dbprops = new Properties();
		dbprops.setProperty("hibernate.dialect", "org.hibernate.dialect.DerbyDialect");
		dbprops.setProperty("hibernate.connection.driver_class", "org.apache.derby.jdbc.EmbeddedDriver");
		dbprops.setProperty("hibernate.connection.url", "jdbc:derby:" + dataDir);
		logger.fatal("starting up Derby database driver");
		new org.apache.derby.jdbc.EmbeddedDriver();
		// The hook is registered before any connection is opened, so Derby is shut down even if
		// startup later fails.
		Runtime.getRuntime().addShutdownHook(new ShutdownDB());

		try {
			Configuration conf = SchemaUpgrader.checkVersion(progress, dbprops, exists);
			// The "thread" context binds one current session to each calling thread; JDBC batches
			// hold up to 50 statements.
			sessions = conf
				.setProperty("hibernate.current_session_context_class", "thread")
				.setProperty("hibernate.jdbc.batch_size", "50") 
				.setInterceptor(UpdateInterceptor.getInstance())
				.buildSessionFactory();
		} catch( SQLException e ) {
			progress.done();
			logger.error("Failed to open database", e);
			String msg = "";
			// Walks the chain of SQLExceptions so the dialog shows every message. The do-while
			// runs at least once because the caught exception is non-null.
			do {
				msg += e.getMessage() + "\n\n";
				e = e.getNextException();
			} while( e != null );
			msg += "If you need assistance with this error, please contact T.O.V.A. Technical Support, 800.555.0100.";
			TOptionPane.showMessageDialog(
				SubjectsFrame.getMainWindow(),
				msg,
				"Failed to open database",
				Dialog.ModalityType.DOCUMENT_MODAL);
			// The process exits here, so the code below runs only once sessions has been built.
			System.exit(1);
		}

		// ready is set and waiters are woken only after the factory exists. Clearing progress
		// stops later calls to before from reactivating it.
		synchronized( DB.class ) {
			ready = true;
			DB.progress = null;
			DB.class.notifyAll();
		}

		if( !exists ) {
			progress.setNote("Adding event table...");
			EventType.initTable();
		}

		TestInfo.loadEventTypes(); // depends on DB being up and populated, if needed

		if( !exists ) {
			progress.setNote("Adding sample subject...");
			try {
				// The sample import runs only on first run; an IOException is ignored, leaving the
				// database without the sample.
				final InputStream in = ClassLoader.getSystemResource("Sample.xml").openStream();
				try {
					final List<TestInfo> tests = new ImportTova8Handler(CustomFields.getFields())
						.importSource(new SAXSource(new InputSource(in)));
					for( TestInfo test : tests )
						saveTest(test);
				} finally {
					in.close();
				}
			} catch( IOException ignore ) {
			}
		}

		progress.done();
	}

	@Transactional
	private static void saveTest(TestInfo test) {
		// The subject is saved before the test that refers to it.
		final Session session = getCurrentSession();
		session.save(test.getSubject());
		session.save(test);
	}

	private static class ShutdownDB extends Thread {
		@Override
		public void run() {
			// Stops the list model before Derby goes down.
			HibernateQueryListModel.stop();
			// The outer catch swallows any Throwable, so a failure here never escapes the shutdown
			// hook.
			try {
				try {
					DriverManager.getConnection("jdbc:derby:;shutdown=true");
				} catch( SQLException ignore ) {
					// "jdbc:derby:;shutdown=true" always reports a "failure"
				} catch( Exception e ) {
					// may be too early in the shutdown process
					logger.warn("May have shut down too soon?", e);
				}
				logger.fatal("shut down Derby database driver");
			} catch( Throwable ignore ) {
			}
		}
	}


	/** Get the Hibernate current session */
	public static Session getCurrentSession() {
		// sessions stays null until init succeeds; the returned session is the one bound to the
		// calling thread.
		return sessions.getCurrentSession();
	}


	/** Query the database for a class; does <b>NOT</b> wrap a transaction around the query. */
	public static <E> List<E> query(Class<E> entity)
	{
		Criteria c = getCurrentSession().createCriteria(entity);
		// Criteria.list returns a raw List, so the cast to List<E> is unchecked.
		List<E> ret = c.list();
		return ret;
	}


	/** Query the database for some class; does <b>NOT</b> wrap a transaction around the query. */
	public static <E> List<E> query(Class<E> entity, Criterion query)
	{
		Criteria c = getCurrentSession().createCriteria(entity).add(query);
		List<E> ret = c.list();
		return ret;
	}

	/**
	 * Blocks until init sets ready, activating the startup progress display meanwhile. In a
	 * read-only transaction, flush mode MANUAL keeps Hibernate from flushing changes
	 * automatically.
	 */
	static void before(boolean readonly) {
		synchronized( DB.class ) {
			if( !ready ) {
				try {
					if( progress != null )
						progress.activate();
					DB.class.wait();
				} catch( InterruptedException e ) {
					throw new RuntimeException(e);
				}
			}
		}
		Session session = sessions.getCurrentSession();
		session.setFlushMode(readonly ? FlushMode.MANUAL : FlushMode.AUTO);
		session.beginTransaction();
	}

	static void afterReturning() {
		// Commits the transaction that before began on this thread's session.
		sessions.getCurrentSession().getTransaction().commit();
	}

	static void afterThrowing() {
		try {
			// Any failure during the rollback itself is swallowed.
			sessions.getCurrentSession().getTransaction().rollback();
		} catch( Exception ignore ) {
		}
	}
}
