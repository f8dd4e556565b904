/*
 * Builds TestInfo objects from tovadata8 XML by receiving SAX callbacks while an identity
 * transform copies the source into this handler. startElement and endElement dispatch on the
 * element name to start/end pairs that share mutable state: the current subject, the current
 * session (test), and the event, calibration and error lists that exist only between a tova start
 * and end. A subject element sets the subject that sessions started inside it are linked to. Each
 * finished tova is appended to the list importSource returns. Event, calibration, medication and
 * error elements need an open tova, since their lists live on the session.
 */
package com.beldevia.reports;

import com.beldevia.data.CustomFieldManager;
import com.beldevia.data.DummyCustomFieldManager;
import com.beldevia.data.EventType;
import com.beldevia.data.FieldDef;
import com.beldevia.data.Medication;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestEvent;
import com.beldevia.data.TestInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles import of tovadata8 xml format.
 */
public class ImportTova8Handler extends DefaultHandler {

	/**
	 * Parses a subject's iso-dob as year/month/day separated by slashes.
	 */
	private static final DateFormat date = new SimpleDateFormat("yyyy/MM/dd");

	/**
	 * Parses a session's iso-time, which adds hours, minutes and seconds to the date form.
	 */
	private static final DateFormat dateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	/**
	 * Never null, so endCustom can register fields without a check.
	 */
	private final CustomFieldManager customFields;
	/**
	 * Replaced at each importSource call; endSession appends each completed session.
	 */
	private List<TestInfo> tests;
	/**
	 * Set only while inside a subject element; startSession links it to the session.
	 */
	private SubjectInfo subject;
	
	/**
	 * Null outside a tova element; endCustom uses this to choose between a session field and a
	 * subject field.
	 */
	private TestInfo test;

	/**
	 * Stays null when the challenge attribute is not recognised, so endMedication then adds
	 * nothing.
	 */
	private Medication med;
	private String customName;
	private List<TestEvent> events;

	/**
	 * Integer time text is kept as given; decimal text is scaled by 1E06 (see handleCalibration).
	 */
	private List<Integer> calibrations;
	
	/**
	 * Text of each error element inside the current session.
	 */
	private List<String> errors;

	/**
	 * Text collected by characters() since the latest tag. startElement and endElement clear it.
	 */
	private String chars;

	/**
	 * A null manager is replaced by a dummy, so later addField calls never meet null.
	 */
	public ImportTova8Handler(CustomFieldManager customFields) {
		if (customFields == null) {
			this.customFields = new DummyCustomFieldManager();
		} else {
			this.customFields = customFields;
		}
	}
	
	/**
	 * Transform failures are printed, not thrown, so the caller gets every session that ended
	 * before the failure, possibly none.
	 */
	public List<TestInfo> importSource(Source source) {
		tests = new ArrayList<TestInfo>();
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			// Do not resolve external DTDs or stylesheets from imported files
			try {
				factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			} catch (IllegalArgumentException e) {
				// attributes not supported by this transformer implementation
			}
			// With no stylesheet the transformer copies the input unchanged, so the callbacks see
			// the document's own elements.
			Transformer id = factory.newTransformer();
			id.transform(source, new SAXResult(this));
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		return tests;
	}

	private void handleSessions(Attributes attributes) {
		// nothing to do for the sessions element
	}

	/**
	 * gender must be present; any value other than exactly "Male" marks the subject as not male.
	 * An unparsable iso-dob is printed and the birth date is left unset.
	 */
	private void startSubject(Attributes attributes) {
		subject = new SubjectInfo();
		String value = attributes.getValue("subjectid");
		if (value != null) {
			subject.setSubjectNumber(Integer.parseInt(value));
		}
		value = attributes.getValue("name");
		if (value != null) {
			subject.setName(value);
		}
		subject.setMale(attributes.getValue("gender").equals("Male"));
		try {
			value = attributes.getValue("iso-dob");
			if (value != null) {
				Calendar birthdate = new GregorianCalendar();
				birthdate.setTime(date.parse(value));
				subject.setBirthDate(birthdate);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cleared so that custom elements after the subject ends are not attached to it.
	 */
	private void endSubject() {
		subject = null;
	}

	/**
	 * session, format, isi, on-time, off-time and type must be present and numeric where parsed.
	 * Fresh lists are made here for the children that follow.
	 */
	private void startSession(Attributes attributes) {
		test = new TestInfo();
		
		test.setSubject(subject);
				
		test.setSession(Integer.parseInt(attributes.getValue("session")));
		test.setGuid(attributes.getValue("guid"));
		try {
			String iso = attributes.getValue("iso-time");
			if (iso != null) {
				Calendar testdate = new GregorianCalendar();
				testdate.setTime(dateTime.parse(iso));
				test.setDate(testdate);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		test.setTester(attributes.getValue("tester"));
		test.setVersion(attributes.getValue("version"));
		test.setSerial(attributes.getValue("serial"));
		test.setUserType(attributes.getValue("usertype"));
		test.setDeviceVersions(attributes.getValue("device-versions"));

		String type = attributes.getValue("type");
		// Visual maps to 1 and Auditory to 0; any other type leaves the test type unset.
		if (type.equals("Visual")) {
			test.setTestType((short) 1);
		} else if (type.equals("Auditory")) {
			test.setTestType((short) 0);
		}
		test.setFormat(Integer.parseInt(attributes.getValue("format")));
		test.setIsi(Integer.parseInt(attributes.getValue("isi")));
		test.setOnTime(Integer.parseInt(attributes.getValue("on-time")));
		test.setOffTime(Integer.parseInt(attributes.getValue("off-time")));
		test.setComments(attributes.getValue("comments"));
		test.setImportFile(attributes.getValue("import-file"));

		events = new ArrayList<TestEvent>();
		calibrations = new ArrayList<Integer>();
		errors = new ArrayList<String>();
	}

	/**
	 * Hands the collected lists to the session, then nulls them so a stray child outside a tova
	 * cannot reach an earlier session.
	 */
	private void endSession() {
		test.setEvents(events);
		test.setCalibrationTimes(calibrations);
		test.setErrors(errors);
		tests.add(test);
		test = null;
		events = null;
		calibrations = null;
		errors = null;
	}

	private void startCustom(Attributes attributes) {
		customName = attributes.getValue("name");
	}

	/**
	 * Blank text or a missing name drops the value. Inside a tova it becomes a session field even
	 * when a subject is open. The field map is created on first use.
	 */
	private void endCustom() {
		if (chars != null && !chars.trim().isEmpty() && customName != null) {
			if (test != null) {
				FieldDef custom = customFields.addField("SessionFieldDef", customName, true);
				if (test.getCustomFields() == null) {
					test.setCustomFields(new HashMap<FieldDef, String>());
				}
				test.getCustomFields().put(custom, chars);
			} else if (subject != null) {
				FieldDef custom = customFields.addField("SubjectFieldDef", customName, true);
				if (subject.getCustomFields() == null) {
					subject.setCustomFields(new HashMap<FieldDef, String>());
				}
				subject.getCustomFields().put(custom, chars);
			}
		}
		customName = null;
	}

	/**
	 * challenge "true" gives type 1 and "false" gives 0. Without challenge, the type attribute is
	 * parsed as an int. Other challenge values are reported and skipped. dosage and interval must
	 * parse as doubles.
	 */
	private void startMedication(Attributes attributes) {
		String medString = attributes.getValue("challenge");
		int type;
		if (medString == null) {
			type = Integer.parseInt(attributes.getValue("type"));
		} else if (medString.equals("true")) {
			type = 1;
		} else if (medString.equals("false")) {
			type = 0;
		} else {
			System.err.println("Import unknown event: " + attributes.getValue("type") + " @ " + attributes.getValue("time"));
			return;
		}
		med = new Medication("", Double.parseDouble(attributes.getValue("dosage")), Double.parseDouble(attributes
				.getValue("interval")), type);
	}

	/**
	 * The element text becomes the medication name; a medication without text keeps the empty
	 * name.
	 */
	private void endMedication() {
		if (med != null) {
			if (chars != null) {
				med.setName(chars);
			}
			if (test.getMedications() == null) {
				test.setMedications(new ArrayList<Medication>());
			}
			test.getMedications().add(med);
		}
		med = null;
	}

	/**
	 * time is in seconds and becomes rounded microseconds, e.g. "1.5" gives 1500000. Types unknown
	 * to TestInfo.findEvent are reported and dropped.
	 */
	private void handleEvent(Attributes attributes) {
		String timeStr = attributes.getValue("time");
		Long time = Math.round(Double.parseDouble(timeStr) * 1E06);
		EventType eventType = TestInfo.findEvent(attributes.getValue("type"));
		if (eventType != null)
			events.add(new TestEvent(time, eventType));
		else
			System.err.println("Import unknown event: Treatment type = '" + attributes.getValue("type") + "'");
	}

	/**
	 * "12" is stored as 12 unscaled, while "2.5" fails the int parse and becomes 2500000.
	 */
	private void handleCalibration(Attributes attributes) {
		String timeStr = attributes.getValue("time");
		int time;
		try {
			time = Integer.parseInt(timeStr);
		} catch (NumberFormatException e) {
			time = Math.round(Float.parseFloat(timeStr) * 1E06F);
		}
		calibrations.add(time);
	}

	/**
	 * Error elements with no text add nothing.
	 */
	private void endError() {
		if (chars != null) {
			errors.add(chars);
		}
	}

	/**
	 * Leaf elements (event, calibration) are fully handled here because they use only attributes.
	 * Unrecognised names are ignored.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		chars = null;
		if (qName.equals("event")) {
			handleEvent(attributes);
		} else if (qName.equals("sessions")) {
			handleSessions(attributes);
		} else if (qName.equals("subject")) {
			startSubject(attributes);
		} else if (qName.equals("tova")) {
			startSession(attributes);
		} else if (qName.equals("custom")) {
			startCustom(attributes);
		} else if (qName.equals("medication")) {
			startMedication(attributes);
		} else if (qName.equals("calibration")) {
			handleCalibration(attributes);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Chunks are appended, so text delivered in several pieces is kept whole.
		if (chars == null) {
			chars = new String(ch, start, length);
		} else {
			chars = chars + new String(ch, start, length);
		}
	}

	/**
	 * Each end handler reads chars before it is cleared below, so that order must stay.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (qName.equals("subject")) {
			endSubject();
		} else if (qName.equals("tova")) {
			endSession();
		} else if (qName.equals("custom")) {
			endCustom();
		} else if (qName.equals("medication")) {
			endMedication();
		} else if (qName.equals("error")) {
			endError();
		}
		chars = null;
	}

}
