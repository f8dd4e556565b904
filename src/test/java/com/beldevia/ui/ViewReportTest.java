package com.beldevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldevia.data.Prefs;
import com.beldevia.data.TestInfo;
import com.beldevia.db.DB;
import com.beldevia.file.TovaDataReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.EnumSet;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The report of a screening session shows the pages set as default for screening reports. */
public class ViewReportTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void screeningReportShowsTheScreeningDefaultPages() throws Exception {
		System.setProperty("derby.stream.error.file", new File(tmp.getRoot(), "derby.log").getPath());
		assertTrue(DB.init(new OpenDBProgressDialog(null), new File(tmp.getRoot(), "data").getPath(), true));
		String xml;
		try (InputStream in = getClass().getResourceAsStream("/com/beldevia/file/tova8.xml")) {
			xml = new String(in.readAllBytes(), "UTF-8").replace("CLINICAL", "SCREENING");
		}
		final TestInfo test = TovaDataReader.readFile(new ByteArrayInputStream(xml.getBytes("UTF-8")), "s", null, null, null).get(0);
		Prefs.getPrefs().setPages(true, EnumSet.of(Prefs.Page.TABLES));
		final int[] pages = new int[1];
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			ViewReportFrame frame = new ViewReportFrame(test);
			pages[0] = StartTest.find(frame.getContentPane(), JList.class).getModel().getSize();
			frame.dispose();
		}});
		assertEquals(1, pages[0]);
	}
}
