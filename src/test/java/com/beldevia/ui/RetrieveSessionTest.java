package com.beldevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.beldevia.data.SubjectInfo;
import com.beldevia.data.SystemPrefs;
import com.beldevia.data.TestInfo;
import com.beldevia.db.DB;
import com.beldevia.usbd.CreditListener;
import com.beldevia.usbd.ScriptedDevice;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.util.MonitorCalibration;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Retrieving a session left on the device, against a scripted device: what the device holds is
 * parsed, saved where it belongs, and the device is cleared. Opens dialogs: run under xvfb-run.
 */
public class RetrieveSessionTest {
	static {
		try {
			String root = Files.createTempDirectory("prefs").toString();
			new File(root, ".systemPrefs").mkdir();
			System.setProperty("java.util.prefs.systemRoot", root);
			System.setProperty("java.util.prefs.userRoot", root);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static final String STATUS = "powerSource: USB\r\nsessionStatus: %s\r\nerrorStates: \r\nerrorHistory: ";

	private static String session(String type, String env) {
		return "time:2026-01-02 10:00:00;session:" + type + " T.O.V.A. test;guid:g-1;format:1;version:8.2;"
				+ "dob:2010-03-04;gender:f;subjectid:7;env:" + env + ";";
	}

	private static List<String> commands(ScriptedDevice device) {
		List<String> commands = new ArrayList<String>();
		String[] lines = device.sent.toString().split("\r\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].equals("echo")) i++;
			else if (lines[i].matches("[a-z]+")) commands.add(lines[i]);
		}
		return commands;
	}

	/**
	 * A PTE session that was set up but not run: its calibration passes and is kept for PTE tests,
	 * and the device is cleared so a new test can start.
	 */
	@Test(timeout = 60000)
	public void sessionOnlyBeforeNewTest() throws Exception {
		ScriptedDevice device = new ScriptedDevice();
		device.script("getstatus", ScriptedDevice.framed(String.format(STATUS, "SESSIONONLY").split("\r\n")));
		device.script("getsession", ScriptedDevice.framed("3", session("Visual", "PTE"), "", ""));
		List<Double> calibration = new ArrayList<Double>();
		StringBuilder cal = new StringBuilder();
		for (int i = 0; i < MonitorCalibration.MIN_SAMPLES; i++) {
			calibration.add(i % 2 == 0 ? 0.0168 : 0.0166);
			cal.append(i > 0 ? "," : "").append(calibration.get(i));
		}
		device.script("getcalibration", ScriptedDevice.framed(cal.toString()));
		device.script("clearsession", "OK\r\n");
		device.script("clearcalibration", "OK\r\n");
		USBD usbd = device.usbd();
		usbd.flushFIFOs();

		// the system settings are the machine's own file: put the PTE calibration back afterwards
		List<Double> before = SystemPrefs.get().getCalibration("PTE");
		try {
			assertNull(RetrieveSession.warnUserOfSession.run(usbd));
			SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });

			assertEquals(Arrays.asList("getstatus", "getsession", "getcalibration", "clearsession", "clearcalibration"),
					commands(device));
			assertEquals(calibration, SystemPrefs.get().getCalibration("PTE"));
		} finally {
			SystemPrefs.get().setCalibration("PTE", before);
			SystemPrefs.get().flush();
		}
	}

	/**
	 * At start-up a credited session is saved into the test set up for it; the credit count is
	 * read and the credit the session used is booked.
	 */
	@Test(timeout = 60000)
	public void creditedSessionAtStartup() throws Exception {
		File dir = Files.createTempDirectory("data").toFile();
		System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
		assertTrue(DB.init(new OpenDBProgressDialog(null), new File(dir, "db").getPath(), true));
		SubjectInfo subject = new SubjectInfo();
		subject.setFirstName("Ann");
		subject.setBirthDate(new GregorianCalendar(2010, 2, 4));
		TestInfo test = new TestInfo();
		test.setSubject(subject);
		test.setGuid("g-1");
		test.setDate(new GregorianCalendar(2026, 0, 2, 10, 0));
		test.setVisual(false);
		// the subject is on file; the test is saved as the new test window saves it before the run
		Method before = DB.class.getDeclaredMethod("before", boolean.class), after = DB.class.getDeclaredMethod("afterReturning");
		before.setAccessible(true);
		after.setAccessible(true);
		before.invoke(null, false);
		DB.getCurrentSession().save(subject);
		after.invoke(null);
		Method save = NewTestFrame.class.getDeclaredMethod("saveSession", TestInfo.class);
		save.setAccessible(true);
		save.invoke(null, test);

		final List<String> booked = new ArrayList<String>();
		USBDCommands.addCreditListener(new CreditListener() {
			public void credits(int credits) { booked.add("credits " + credits); }
			public void spend(int credits) { booked.add("spend " + credits); }
		});

		ScriptedDevice device = new ScriptedDevice();
		device.script("getstatus", ScriptedDevice.framed(String.format(STATUS, "CREDITED").split("\r\n")));
		device.script("credit", ScriptedDevice.framed("5"));
		device.script("clearerrorhistory", "OK\r\n");
		device.script("getsession", ScriptedDevice.framed("3", session("Auditory", "EAV"), "", ""));
		device.script("getsessiondata", ScriptedDevice.framed("3", session("Auditory", "EAV"),
				"start,tova auditory target:r,microswitch 1 down,stop", "", "0.0,0;0.5,1;0.4,2;1.1,3", ""));
		device.script("user", ScriptedDevice.framed("clinical"));
		device.script("serial", ScriptedDevice.framed("12345"));
		device.script("versions", ScriptedDevice.framed("usbd,1.2,3"));
		device.script("clearsession", "OK\r\n");
		device.script("clearcalibration", "OK\r\n");
		USBD usbd = device.usbd();
		usbd.flushFIFOs();

		TestInfo saved = RetrieveSession.retrieveAnySession(usbd, RetrieveSession.Scenario.STARTUP);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });

		assertEquals("g-1", saved.getGuid());
		assertEquals(4, saved.getEvents().size());
		assertEquals("12345", saved.getSerial());
		assertEquals("CLINICAL", saved.getUserType());
		assertEquals(Arrays.asList("credits 5", "spend 1"), booked);
		List<String> sent = commands(device);
		assertEquals(Arrays.asList("clearsession", "clearcalibration"), sent.subList(sent.size() - 2, sent.size()));
	}
}
