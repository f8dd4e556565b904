/*
 * Opens report windows for a session read from a bundled XML file and counts the report pages they
 * show. Each test creates a fresh database in a temporary folder before it uses the data classes.
 * Each test also sets the report pages in Prefs before building a window on the event thread. The
 * first test turns the session's text CLINICAL into SCREENING and counts the page list. The second
 * saves the session, rebuilds its report with two pages set, and checks the page cards that
 * result.
 */
package com.beldevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldevia.data.Prefs;
import com.beldevia.data.TestInfo;
import com.beldevia.db.DB;
import com.beldevia.file.TovaDataReader;
import com.beldevia.reports.TovaPDFReport;
import com.jgoodies.binding.value.ValueHolder;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.EnumSet;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.hibernate.Session;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The report of a screening session shows the pages set as default for screening reports; a rebuilt report shows only its new pages. */
public class ViewReportTest {
	/**
	 * Gives each test its own folder, deleted afterwards, for the database and its log.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void screeningReportShowsTheScreeningDefaultPages() throws Exception {
		// Sends the database's error log into the temporary folder.
		System.setProperty("derby.stream.error.file", new File(tmp.getRoot(), "derby.log").getPath());
		assertTrue(DB.init(new OpenDBProgressDialog(null), new File(tmp.getRoot(), "data").getPath(), true));
		String xml;
		try (InputStream in = getClass().getResourceAsStream("/com/beldevia/file/tova8.xml")) {
			// Every occurrence of CLINICAL in the file becomes SCREENING before the file is
			// parsed.
			xml = new String(in.readAllBytes(), "UTF-8").replace("CLINICAL", "SCREENING");
		}
		// Only the first session the reader returns is used.
		final TestInfo test = TovaDataReader.readFile(new ByteArrayInputStream(xml.getBytes("UTF-8")), "s", null, null, null).get(0);
		// Only the TABLES page is chosen, so the list below should hold one entry.
		Prefs.getPrefs().setPages(true, EnumSet.of(Prefs.Page.TABLES));
		final int[] pages = new int[1];
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			ViewReportFrame frame = new ViewReportFrame(test);
			// The size of the first list's model found in the window is the number of pages
			// listed.
			pages[0] = StartTest.find(frame.getContentPane(), JList.class).getModel().getSize();
			frame.dispose();
		}});
		assertEquals(1, pages[0]);
	}

	@Test(timeout = 120000)
	public void rebuiltReportShowsOnlyTheNewPages() throws Exception {
		System.setProperty("derby.stream.error.file", new File(tmp.getRoot(), "derby.log").getPath());
		assertTrue(DB.init(new OpenDBProgressDialog(null), new File(tmp.getRoot(), "data").getPath(), true));
		final TestInfo test;
		try (InputStream in = getClass().getResourceAsStream("/com/beldevia/file/tova8.xml")) {
			test = TovaDataReader.readFile(in, "s", null, null, null).get(0);
		}
		// The subject is saved before the test that refers to it, both in one transaction.
		Session s = DB.getCurrentSession();
		s.beginTransaction();
		s.save(test.getSubject());
		s.save(test);
		s.getTransaction().commit();
		// Two pages are chosen, so after the rebuild exactly two cards are expected.
		Prefs.getPrefs().setPages(false, EnumSet.of(Prefs.Page.INTRO, Prefs.Page.TABLES));
		final ViewTestFrame[] frame = new ViewTestFrame[1];
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			frame[0] = new ViewTestFrame(test);
		}});
		Thread.sleep(1000); // the frame is shown and laid out
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			// what a changed report setting does
			frame[0].loadReport(TestInfo.loadLazy(test),
					(DefaultListModel) StartTest.find(frame[0].getContentPane(), JList.class).getModel(),
					new TovaPDFReport(new ValueHolder(Prefs.getPrefs().getPages())));
		}});
		// The first slot holds the number of page cards, the second the width of the last visible
		// one.
		final int[] cards = new int[2];
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			cards[0] = frame[0].pagePanel.getComponentCount();
			for (Component c : frame[0].pagePanel.getComponents())
				if (c.isVisible())
					cards[1] = c.getWidth();
			frame[0].dispose();
		}});
		// Two cards means the rebuild replaced the earlier pages instead of adding to them.
		assertEquals(2, cards[0]);
		// A positive width shows the visible card was laid out.
		assertTrue(cards[1] > 0);
	}
}
