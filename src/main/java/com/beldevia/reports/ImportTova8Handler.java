/*
 * Parses an XML session export into a list of TestInfo objects, one per tova element, using SAX
 * callbacks. importSource sends the source through an identity transform that delivers parse
 * events to this handler, and startElement and endElement dispatch on the element name. The
 * subject, test, med, event, calibration and error fields hold the element currently open, so
 * custom, medication, event, calibration and error elements attach to the enclosing session or
 * subject. Element text builds up in chars, which is reset at every element start and end. A
 * subject with no sessions is passed to the SubjectHandler instead of being returned.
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
import com.beldevia.file.SubjectHandler;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ImportTova8Handler extends DefaultHandler {
	private static final Logger logger =
		Logger.getLogger(ImportTova8Handler.class);
	private static final DateFormat date =
		new SimpleDateFormat("yyyy/MM/dd");
	private static final DateFormat dateTime =
		new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	/**
	 * Dates are parsed with the ISO patterns first; the slash-separated patterns above are the
	 * fallback when the ISO parse throws ParseException.
	 */
	private static final DateFormat isoDate =
		new SimpleDateFormat("yyyy-MM-dd");
	private static final DateFormat isoDateTime =
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private final CustomFieldManager customFields;
	private final String source;
	private final SubjectHandler subjectHandler;
	private List<TestInfo> tests;
	private SubjectInfo subject;
	private TestInfo test;
	private Medication med;
	private String customName;
	private boolean isPersonal;
	private List<TestEvent> events;
	private List<Integer> calibrations;
	private List<String> errors;

	/**
	 * Text of the element now open, joined across characters callbacks; null until text arrives.
	 */
	private String chars;
	/**
	 * Tells endSubject whether the current subject contained at least one tova element.
	 */
	private boolean hadSessions;

	public ImportTova8Handler(CustomFieldManager customFields, String source,
					SubjectHandler subjectHandler) {
		// A null manager becomes a dummy so endCustom can call addField without checking.
		if (customFields == null)
			this.customFields = new DummyCustomFieldManager();
		else
			this.customFields = customFields;
		this.source = source;
		this.subjectHandler = subjectHandler;
	}

	/**
	 * Import a TOVA 8 import file.
	 *
	 * @param source the file to import
	 * @return the list of sessions
	 */
	public List<TestInfo> importSource(Source source) {
		// A fresh list on each call, so results from an earlier import are not mixed in.
		tests = new ArrayList<TestInfo>();
		try {
			Transformer id = TransformerFactory.newInstance().newTransformer();
			// The identity transformer sends parse events to this handler through SAXResult.
			id.transform(withoutExternalEntities(source), new SAXResult(this));

		} catch (TransformerException e) {
			// The failure is only logged, so the caller gets the sessions completed before it,
			// which may be an empty list.
			logger.warn("Import failed at some point.", e);
		}
		return tests;
	}

	/**
	 * Wraps the input in a SAX reader configured not to load external general or parameter
	 * entities or an external DTD.
	 */
	private static Source withoutExternalEntities(Source source)
					throws TransformerException {
		// A SAXSource that already carries its own reader is returned unchanged, keeping that
		// reader's configuration.
		if (source instanceof SAXSource
				&& ((SAXSource) source).getXMLReader() != null)
			return source;
		InputSource input = SAXSource.sourceToInputSource(source);
		// If the source cannot be turned into an InputSource, it is passed on as given.
		if (input == null)
			return source;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature(
				"http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature(
				"http://apache.org/xml/features/nonvalidating/load-external-dtd",
				false);
			XMLReader reader = spf.newSAXParser().getXMLReader();
			return new SAXSource(reader, input);
		} catch (ParserConfigurationException | SAXException e) {
			throw new TransformerException(e);
		}
	}

	private void handleSessions(Attributes attributes) {
		if (subjectHandler != null) {
			String backup = attributes.getValue("backup");
			// Only the exact value "true" marks a backup; a missing attribute or any other text
			// counts as false.
			subjectHandler.isBackup(backup != null && backup.equals("true"));
		}
	}

	private void startSubject(Attributes attributes) {
		subject = new SubjectInfo();
		String s;
		if ((s = attributes.getValue("subjectid")) != null)
			subject.setSubjectNumber(Integer.parseInt(s));
		if ((s = attributes.getValue("name")) != null)
			subject.setName(s);
		// The gender attribute must be present; any value other than "Male" sets male to false.
		subject.setMale(attributes.getValue("gender").equals("Male"));
		try {
			if ((s = attributes.getValue("iso-dob")) != null) {
				Calendar birthdate = new GregorianCalendar();
				try {
					birthdate.setTime(isoDate.parse(s));
				} catch (ParseException e) {
					birthdate.setTime(date.parse(s));
				}
				subject.setBirthDate(birthdate);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Reset per subject so endSubject can see whether sessions followed.
		hadSessions = false;
	}

	private void endSubject() {
		// Subjects that had sessions reach the caller through the TestInfo objects that reference
		// them.
		if (!hadSessions && subjectHandler != null)
			subjectHandler.handleSubject(source, subject);
		subject = null;
	}

	private void startSession(Attributes attributes) {
		test = new TestInfo();
		test.setSubject(subject);
		// The session, format, isi, on-time and off-time attributes must be integers, or parseInt
		// throws.
		test.setSession(Integer.parseInt(attributes.getValue("session")));
		test.setGuid(attributes.getValue("guid"));
		try {
			String iso = attributes.getValue("iso-time");
			if (iso != null) {
				Calendar testdate = new GregorianCalendar();
				try {
					testdate.setTime(isoDateTime.parse(iso));
				} catch (ParseException e) {
					testdate.setTime(dateTime.parse(iso));
				}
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
		// A type attribute other than "Visual" or "Auditory" leaves the test type unset.
		if (type.equals("Visual"))
			test.setTestType(TestInfo.VISUAL);
		else if (type.equals("Auditory"))
			test.setTestType(TestInfo.AUDITORY);
		test.setFormat(Integer.parseInt(attributes.getValue("format")));
		test.setIsi(Integer.parseInt(attributes.getValue("isi")));
		test.setOnTime(Integer.parseInt(attributes.getValue("on-time")));
		test.setOffTime(Integer.parseInt(attributes.getValue("off-time")));
		test.setComments(attributes.getValue("comments"));
		test.setImportFile(attributes.getValue("import-file"));
		try {
			String iso = attributes.getValue("import-date");
			if (iso != null) {
				Calendar importDate = new GregorianCalendar();
				try {
					importDate.setTime(isoDate.parse(iso));
				} catch (ParseException e) {
					importDate.setTime(date.parse(iso));
				}
				test.setImportDate(importDate);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		test.setImportHash(attributes.getValue("import-hash"));
		// Fresh collections per session; endSession hands them to the test and clears the fields.
		events = new ArrayList<TestEvent>();
		calibrations = new ArrayList<Integer>();
		errors = new ArrayList<String>();
	}

	private void endSession() {
		test.setEvents(events);
		test.setCalibrationTimes(calibrations);
		test.setErrors(errors);
		tests.add(test);
		test = null;
		events = null;
		calibrations = null;
		errors = null;
		// Marks the enclosing subject so it is not also passed to the SubjectHandler.
		hadSessions = true;
	}

	private void startCustom(Attributes attributes) {
		customName = attributes.getValue("name");
		String personal = attributes.getValue("personal");
		isPersonal = personal != null && personal.equals("true");
	}

	private void endCustom() {
		// Blank or whitespace-only text is ignored. The field attaches to the open session if
		// there is one, and otherwise to the open subject.
		if (chars != null && !chars.trim().isEmpty() && customName != null) {
			if (test != null) {
				FieldDef custom = customFields.addField("SessionFieldDef",
												customName, isPersonal);
				if (test.getCustomFields() == null) {
					test.setCustomFields(
					          new HashMap<>());
				}
				test.getCustomFields().put(custom, chars);
			} else if (subject != null) {
				FieldDef custom = customFields.addField("SubjectFieldDef",
												customName, isPersonal);
				if (subject.getCustomFields() == null) {
					subject.setCustomFields(
					            new HashMap<>());
				}
				subject.getCustomFields().put(custom, chars);
			}
		}
		customName = null;
	}

	private void startMedication(Attributes attributes) {
		int type;
		// A challenge of "true" gives type 1 and "false" gives 0. A missing challenge reads the
		// numeric type attribute, and any other value is reported and leaves med null, so
		// endMedication adds nothing.
		String medString = attributes.getValue("challenge");
		if (medString == null) {
			type = Integer.parseInt(attributes.getValue("type"));
		} else if (medString.equals("true")) {
			type = 1;
		} else if (medString.equals("false")) {
			type = 0;
		} else {
			System.err.println("Import unknown event: " +
					attributes.getValue("type") + " @ " +
					attributes.getValue("time"));
			return;
		}
		med = new Medication("",
			Double.parseDouble(attributes.getValue("dosage")),
			Double.parseDouble(attributes.getValue("interval")),
			type);
	}

	private void endMedication() {
		if (med != null) {
			if (chars != null) {
				med.setName(chars);
			}
			// Assumes the medication element lies inside a tova element, since test is read here.
			if (test.getMedications() == null) {
				test.setMedications(new ArrayList<Medication>());
			}
			test.getMedications().add(med);
		}
		med = null;
	}

	private void handleEvent(Attributes attributes) {
		String timeStr = attributes.getValue("time");
		// The decimal time is scaled by 1e6 and rounded, for example "1.5" becomes 1500000.
		Long time = Math.round(Double.parseDouble(timeStr)*1e6);
		EventType eventType = TestInfo.findEvent(
							attributes.getValue("type"));
		// Event names not found by TestInfo.findEvent are reported and dropped.
		if (eventType != null)
			events.add(new TestEvent(time.longValue(), eventType));
		else
			System.err.println("Import unknown event: " +
					"Treatment type = '" +
					attributes.getValue("type") + "'");
	}

	private void handleCalibration(Attributes attributes) {
		String timeStr = attributes.getValue("time");
		int time;
		try {
			// An integer string such as "250" is stored as is; a decimal such as "0.25" fails
			// parseInt and is scaled instead, giving 250000.
			time = Integer.parseInt(timeStr);
		} catch (NumberFormatException e) {
			time = Math.round(Float.parseFloat(timeStr)*1e6f);
		}
		calibrations.add(time);
	}

	private void endError() {
		// Error elements must lie within a session, where the errors list exists.
		if (chars != null)
			errors.add(chars);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
					Attributes attributes) throws SAXException {
		// Clearing here keeps text that came before this element out of its content.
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
	public void characters(char[] ch, int start, int length)
						throws SAXException {
		String part = new String(ch, start, length);
		// A parser may deliver one text node in several chunks, so they are joined.
		chars = (chars == null) ? part : chars + part;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
					throws SAXException {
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
		// Cleared after the end so a parent's text does not include its child's.
		chars = null;
	}
}
