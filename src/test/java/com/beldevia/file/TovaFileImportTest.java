/*
 * Drives TovaFileImport against a single database that every test in the class shares, opened once
 * in a temporary folder with an ImportManager over no files. Because of this, each test counts
 * sessions and subjects before and after its imports and asserts the differences, not totals. Test
 * files come from the tova8.xml resource with its guid, subject or flags replaced as text. Version
 * 7 files are written by Tova7File from version7Test. Several checks read or click components of
 * the import window on the event dispatch thread.
 */
package com.beldevia.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldevia.data.ImportField;
import com.beldevia.data.Response;
import com.beldevia.data.SessionInfo;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.db.DB;
import com.beldevia.reports.Export;
import com.beldevia.ui.EditSubjectTest;
import com.beldevia.ui.ImportManager;
import com.beldevia.ui.OpenDBProgressDialog;
import com.jgoodies.binding.list.ArrayListModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.junit.BeforeClass;
import org.junit.Test;

/** Imports each data file format through TovaFileImport into a new database. */
public class TovaFileImportTest {

	/**
	 * These fields are shared state: tests run in whatever order JUnit picks and see each other's
	 * rows, which is why they compare counts.
	 */
	private static File dir;
	private static ImportManager manager;
	private static TovaFileImport tfi;

	@BeforeClass
	public static void openDatabase() throws Exception {
		dir = Files.createTempDirectory("import-test").toFile();
		System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
		// The database goes into a "db" subfolder next to Derby's log.
		DB.init(new OpenDBProgressDialog(null), new File(dir, "db").getPath(), true);
		// An ImportManager over an empty file array supplies the window whose messages and buttons
		// the tests inspect.
		manager = ImportManager.importFiles(new File[0]);
		tfi = new TovaFileImport(manager, new ArrayListModel<ImportField.Defined>());
	}

	private static int countSessions() {
		return count(SessionInfo.class);
	}

	private static int countSubjects() {
		return count(SubjectInfo.class);
	}

	/**
	 * Opens and commits its own transaction on the current session around the query.
	 */
	private static int count(Class<?> entity) {
		Session session = DB.getCurrentSession();
		session.beginTransaction();
		int n = DB.query(entity).size();
		session.getTransaction().commit();
		return n;
	}

	private static byte[] tova8Xml(String guid) throws Exception {
		try (InputStream in = TovaFileImportTest.class.getResourceAsStream("tova8.xml")) {
			// The resource is read as UTF-8 and every "guid-0001" is replaced, so each import gets
			// its own test id; passing "guid-0001" leaves the text unchanged.
			return new String(in.readAllBytes(), "UTF-8").replace("guid-0001", guid).getBytes("UTF-8");
		}
	}

	@Test
	public void importsVersion8XmlZippedAndVersion7Files() throws Exception {
		// Baselines are taken first, since earlier tests may have stored rows.
		int sessions = countSessions(), subjects = countSubjects();

		File xml = new File(dir, "test.tova");
		Files.write(xml.toPath(), tova8Xml("guid-0001"));
		tfi.handleFile(xml);
		// The first import adds one session and one subject.
		assertEquals(sessions + 1, countSessions());
		assertEquals(subjects + 1, countSubjects());

		// the same test again is skipped as a duplicate, which the errors tab tells
		tfi.handleFile(xml);
		assertEquals(sessions + 1, countSessions());
		// The empty invokeAndWait lets queued Swing updates reach the error list before it is
		// read.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
		// The message must match exactly, including the three spaces after the file name.
		assertTrue(messages(manager.getContentPane()).contains("test.tova   Duplicate test ignored."));

		// a zipped export of another test of the same subject, which is matched
		TestInfo other = TovaDataReader.readFile(new ByteArrayInputStream(tova8Xml("guid-0002")), "other", null, null, null).get(0);
		File zip = new File(dir, "zipped.tova");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("tova.xml"));
			// Export writes the test into the open "tova.xml" entry, and the try block closes the
			// zip before it is imported.
			new Export().runReport(other, out);
		}
		tfi.handleFile(zip);
		assertEquals(sessions + 2, countSessions());
		assertEquals(subjects + 1, countSubjects());

		// a version 7 file, written by Tova7File itself
		File v7 = new File(dir, "test.dat");
		try (FileOutputStream out = new FileOutputStream(v7)) {
			// The version 7 subject, number 7, differs from the XML subject, so this import adds a
			// subject as well as a session.
			new Tova7File(version7Test(), "test").dump(out);
		}
		tfi.handleFile(v7);
		assertEquals(sessions + 3, countSessions());
		assertEquals(subjects + 2, countSubjects());
		// Importing the same version 7 file again adds no session.
		tfi.handleFile(v7);
		assertEquals(sessions + 3, countSessions());
	}

	@Test
	public void restoringABackupKeepsImportInfoAndSubjectsWithoutSessions() throws Exception {
		int sessions = countSessions(), subjects = countSubjects();
		File backup = new File(dir, "backup.tova");
		// The backup copy sets backup to true, renames the subject, gives the session an
		// import-file attribute, and adds a second subject element that has no session.
		Files.write(backup.toPath(), new String(tova8Xml("guid-backup"), "UTF-8")
				.replace("backup=\"false\"", "backup=\"true\"").replace("Ada Lovelace", "Mary Somerville")
				.replace("session=\"1\"", "session=\"1\" import-file=\"original.dat\"")
				.replace("</sessions>", "<subject subjectid=\"9\" name=\"Grace Hopper\" gender=\"Female\" iso-dob=\"1999-12-09\"/></sessions>")
				.getBytes("UTF-8"));
		tfi.handleFile(backup);
		assertEquals(sessions + 1, countSessions());
		// Two subjects are added: the renamed one with the session and the one without any
		// session.
		assertEquals(subjects + 2, countSubjects());
		Session session = DB.getCurrentSession();
		session.beginTransaction();
		// The test is looked up by the guid the backup was given, inside a transaction of its own.
		TestInfo test = DB.query(TestInfo.class, Restrictions.eq("guid", "guid-backup")).get(0);
		session.getTransaction().commit();
		// The import-file attribute from the backup is kept on the stored test.
		assertEquals("original.dat", test.getImportFile());
	}

	@Test
	public void version7CommentsKeepTheirLineBreaks() throws Exception {
		TestInfo test = version7Test();
		test.setComments("first line\nsecond line");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The comment is written by dump and read back through Tova7File's stream constructor.
		new Tova7File(test, "test").dump(out);

		TestInfo read = new Tova7File(new ByteArrayInputStream(out.toByteArray()), "test").getTestInfo();
		assertEquals("first line\nsecond line", read.getComments());
	}

	@Test
	public void sameSubjectWithReplaceUpdatesTheStoredSubject() throws Exception {
		// Jonas Eriksen, number 1002, born 1980-04-05, is imported first to create the stored
		// subject.
		String jonas = new String(tova8Xml("guid-jonas"), "UTF-8").replace("2001-02-03", "1980-04-05")
				.replace("subjectid=\"41\" name=\"Ada Lovelace\"", "subjectid=\"1002\" name=\"Jonas Eriksen\"");
		File file = new File(dir, "jonas.tova");
		Files.write(file.toPath(), jonas.getBytes("UTF-8"));
		tfi.handleFile(file);
		// Baselines are taken after the first import, so only the second import shows in the
		// differences.
		int sessions = countSessions(), subjects = countSubjects();
		file = new File(dir, "jon.tova");
		// The second file keeps the birth date but changes the number to 3003 and the first name
		// to Jon, which brings up the subject choice clicked below.
		Files.write(file.toPath(), jonas.replace("guid-jonas", "guid-jon").replace("1002\" name=\"Jonas", "3003\" name=\"Jon").getBytes("UTF-8"));
		tfi.handleFile(file);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			// First chooses to replace the stored subject's information, then confirms it is the
			// same subject, so the session joins that subject and no subject is added.
			EditSubjectTest.find(manager.getContentPane(), AbstractButton.class, "Replace the stored subject's information with this information").doClick();
			EditSubjectTest.find(manager.getContentPane(), AbstractButton.class, "Same Subject").doClick();
		}});
		assertEquals(sessions + 1, countSessions());
		assertEquals(subjects, countSubjects());
		Session session = DB.getCurrentSession();
		session.beginTransaction();
		TestInfo test = DB.query(TestInfo.class, Restrictions.eq("guid", "guid-jon")).get(0);
		session.getTransaction().commit();
		// The stored subject now carries the imported number and name.
		assertEquals(3003, test.getSubject().getSubjectNumber());
		assertEquals("Jon", test.getSubject().getFirstName());
	}

	@Test
	public void subjectWithoutBirthDateIsMatchedOnTheNextImport() throws Exception {
		int sessions = countSessions(), subjects = countSubjects();
		for (String guid : new String[] { "guid-nodob-1", "guid-nodob-2" }) {
			File file = new File(dir, guid + ".tova");
			// Both files drop the birth date and name the same new subject, 42 Emmy Noether; only
			// the guid differs.
			Files.write(file.toPath(), new String(tova8Xml(guid), "UTF-8").replace(" iso-dob=\"2001-02-03\"", "")
					.replace("subjectid=\"41\" name=\"Ada Lovelace\"", "subjectid=\"42\" name=\"Emmy Noether\"").getBytes("UTF-8"));
			tfi.handleFile(file);
		}
		// the second test goes to the subject the first one stored
		assertEquals(sessions + 2, countSessions());
		assertEquals(subjects + 1, countSubjects());
	}

	@Test(timeout = 120000)
	public void resumeInTheStopQuestionGoesOnImporting() throws Exception {
		int sessions = countSessions();
		final File[] files = new File[2];
		for (int i = 0; i < files.length; i++) {
			files[i] = new File(dir, "resume" + i + ".tova");
			Files.write(files[i].toPath(), new String(tova8Xml("guid-resume" + i), "UTF-8")
					.replace("subjectid=\"41\" name=\"Ada Lovelace\"", "subjectid=\"5005\" name=\"Lise Meitner\"").getBytes("UTF-8"));
		}
		// importFiles is run for the two files on the event dispatch thread, and the empty task
		// after it waits for the events this queues.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { ImportManager.importFiles(files); } });
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
		// Start, then Cancel at once: the stop question comes up while the first file is taken
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			// doClick(0) presses the button without the default press delay.
			EditSubjectTest.find(manager.getContentPane(), AbstractButton.class, "Start").doClick(0);
			EditSubjectTest.find(manager.getContentPane(), AbstractButton.class, "Cancel").doClick(0);
		}});
		final Window question = waitFor("Stop import?");
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			// Resuming must let both files finish importing.
			EditSubjectTest.find(question, AbstractButton.class, "Resume import").doClick();
		}});
		// Polls up to 300 times, 100 ms apart (about 30 seconds), until both sessions are stored.
		for (int i = 0; i < 300 && countSessions() < sessions + 2; i++) Thread.sleep(100);
		assertEquals(sessions + 2, countSessions());
	}

	/**
	 * Polls every open window up to 300 times, 100 ms apart, for a showing Dialog with exactly
	 * this title, and fails after about 30 seconds.
	 */
	private static Window waitFor(String title) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && title.equals(((Dialog) w).getTitle()) && w.isShowing()) return w;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window " + title);
	}

	/** The messages listed in the import window. */
	private static List<Object> messages(Container container) {
		// Walks the component tree depth first and collects each JList's items; the children of a
		// JList are not searched.
		List<Object> messages = new ArrayList<>();
		for (Component c : container.getComponents()) {
			if (c instanceof JList) {
				ListModel<?> model = ((JList<?>) c).getModel();
				for (int i = 0; i < model.getSize(); i++) messages.add(model.getElementAt(i));
			} else if (c instanceof Container) {
				messages.addAll(messages((Container) c));
			}
		}
		return messages;
	}

	/**
	 * Builds a complete version 7 test: subject 7, born 2 January 1990; session 1 on 4 April 2005
	 * at 9:30. The on time of 100 plus the off time of 1900 equals the isi of 2000.
	 */
	private static TestInfo version7Test() {
		SubjectInfo subject = new SubjectInfo();
		subject.setSubjectNumber(7);
		subject.setName("Charles Babbage");
		subject.setMale(true);
		subject.setBirthDate(new GregorianCalendar(1990, 0, 2));
		TestInfo test = new TestInfo();
		test.setSubject(subject);
		test.setSession(1);
		test.setTester("Tester");
		test.setDate(new GregorianCalendar(2005, 3, 4, 9, 30));
		test.setSerial("123");
		test.setVersion("7.3");
		test.setFormat(1);
		test.setIsi(2000);
		test.setOnTime(100);
		test.setOffTime(1900);
		test.setVisual(true);
		test.setMedications(new ArrayList<>());
		// ten trials without a response, the last one interrupted
		List<Response> responses = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			responses.add(new Response(i == 9, false, Collections.<Integer>emptyList()));
		}
		test.setResponses(responses);
		return test;
	}

	/** Files taken off the import list take their rows out of the list view, selection included. */
	@Test
	public void removedFilesShiftTheSelection() throws Exception {
		// The files need not exist; they are only list entries.
		final File a = new File("a.tova"), b = new File("b.tova"), c = new File("c.tova"), d = new File("d.tova");
		final ImportFilesListModel model = new ImportFilesListModel(Arrays.asList(a, b, c, d));
		final JList<File> list = new JList<File>(model);
		// Selects the last entry, d, at index 3.
		SwingUtilities.invokeAndWait(() -> list.setSelectedValue(d, false));
		// Removes b at index 1, which moves d to index 2. x.tova is not in the list and adds no
		// removal. This call is made off the event dispatch thread.
		model.removeAll(Arrays.asList(b, new File("x.tova")));
		// Removing a at index 0 moves d to index 1, and the selection must follow both shifts.
		SwingUtilities.invokeAndWait(() -> model.remove(0));
		// Lets any updates the model queued run before the checks.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(2, model.getSize());
		// Only c and d remain, and the selection still points at d.
		assertEquals(d, list.getSelectedValue());
	}
}
