package com.beldevia.file;

import com.jgoodies.binding.list.ArrayListModel;
import com.beldevia.data.ImportField;
import com.beldevia.data.SessionInfo;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.db.CustomFields;
import com.beldevia.db.DB;
import com.beldevia.db.Transactional;
import com.beldevia.ui.DeduplicateImportedSubjects;
import com.beldevia.ui.ImportManager;
import com.beldevia.ui.ResolveDuplicateSubjects;

import java.io.File;
import java.io.FileInputStream;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

/**
 * Parse a file and import a TestInfo into the database.
 */
public class TovaFileImport
{
	private static final Logger logger = Logger.getLogger(TovaFileImport.class);

	private final ImportManager importManager;
	private final ArrayListModel<ImportField.Defined> definedFields;

	/**
	 * Construct a TovaFileImport.
	 * @param importManager the source of tests to import and the destination for logging import results.
	 * @param definedFields user-specified field mappings that override imported fields.
	 */
	public TovaFileImport(ImportManager importManager,
			ArrayListModel<ImportField.Defined> definedFields)
	{
		this.importManager = importManager;
		this.definedFields = definedFields;

		// These setters act on Tova7File itself, not on this instance, so they run before any file
		// is handled.
		CustomFields fields = CustomFields.getFields();
		Tova7File.useHeightField(fields.findSessionField("Height"));
		Tova7File.useWeightField(fields.findSessionField("Weight"));
	}

	/**
	 * Parse a T.O.V.A. file and import it into the database.
	 * @param file the file to import (may be v7 or v8 format)
	 */
	public void handleFile(File file)
	{
		String source = file.getName();
		List<TestInfo> tests;
		try(FileInputStream in = new FileInputStream(file))
		{
			// Any exception from reading is caught below and recorded as an error for this file.
			// That includes InvalidTovaFileException thrown by uninterpEvent.
			tests = TovaDataReader.readFile(in, source, uninterpEvent,
					CustomFields.getFields());

			// Null means the reader already handed the file to uninterpEvent, or ignored it.
			if(tests == null)
				return; // Uninterpreted file, already passed to uninterpEvent

		}
		catch(Exception e)
		{
			// something went wrong loading the file
			importManager.addError(source, e.getMessage());
			logger.warn("Error importing '" + source + "'", e);
			return;
		}

		// Import a sequence of one or more test
		int i = 0;
		int count = tests.size();
		// When a file holds several tests, each source gets a position suffix, for example "x (2 /
		// 3)". A single test keeps the plain file name.
		for(TestInfo test : tests) {
			String specificSource = source;
			if (count > 1)
				specificSource += " (" + (++i) + " / " + tests.size() + ")";

			handleTest(specificSource, test, false);
		}
	}

	/**
	 * A local handler for importing T.O.V.A. sessions that could not be interpreted.
	 */
	private final UninterpretedEvent uninterpEvent = new UninterpretedEvent()
	{
		// Rejects files whose hash matches an imported session and files with no completed trials.
		// The guid is passed as null, so only the hash is checked. Throwing here ends up as an
		// import error through the catch in handleFile.
		@Transactional
		@Override
		public void withUninterpretedFile(Tova7File tovaFile) throws InvalidTovaFileException
		{
			if(isDuplicateTest(tovaFile.getHash(), null))
				throw new InvalidTovaFileException("Duplicates an imported T.O.V.A. file");
			if(tovaFile.getCompletedTrialCount() == 0)
				throw new InvalidTovaFileException("No test data");

			importManager.uninterpTab.addUninterpreted(tovaFile);
		}
	};

	/**
	 * Add a test and its subject data to the database, resolving duplicates and custom fields.
	 *
	 * @param source the name of the file from which the test was loaded
	 * @param test the test to import
	 * @param justInterpreted passed on to the import manager when a subject conflict is recorded
	 */
	@Transactional
	public void handleTest(String source, TestInfo test, boolean justInterpreted)
	{
		Session session = DB.getCurrentSession();

		// Check for duplicates
		if(isDuplicateTest(test))
		{
			// Duplicates are matched by import hash or by the guid stored in the file, before
			// anything is saved or reported.
			importManager.addError(source, "Duplicate test ignored.");
			return;
		}

		// Report any uninterpreted data (or other problems) as warnings
		for(String warning : test.getErrors())
		{
			importManager.addWarning(source, warning);
		}

		// Set 'imported file' in case it wasn't set by the reader
		String importFile = test.getImportFile();
		// The reader's value is kept unless it is null or empty.
		if(importFile == null || importFile.isEmpty())
			test.setImportFile(source);

		// Set import date
		test.setImportDate(new GregorianCalendar()); // set this to the current date/time

		// Set custom session fields
		Map<String, String> custom = test.getCustomFields();
		// A user-defined session field replaces any value of the same name read from the file.
		for(ImportField.Defined def : definedFields)
		{
			if("SessionFieldDef".equals(def.getEntity()))
			{
				String field = def.getField();
				String value = def.getValue();
				custom.put(field, value);
			}
		}

		// Set custom subject fields
		SubjectInfo loaded_subject = test.getSubject();
		// Subject fields get the same override, applied to the loaded subject's map.
		custom = loaded_subject.getCustomFields();
		for(ImportField.Defined def : definedFields)
		{
			if("SubjectFieldDef".equals(def.getEntity()))
			{
				String field = def.getField();
				String value = def.getValue();
				custom.put(field, value);
			}
		}

		// Look for an identical Subject, or record a problem for the UI to resolve
		List<SubjectInfo> subjects =
				ResolveDuplicateSubjects.getMatchingSubjectsList(loaded_subject, true);
		// With no matching subject, the new subject is saved before the test that refers to it.
		if (subjects.isEmpty())
		{
			session.save(loaded_subject);
			session.save(test);
			importManager.setFileImported(source);
			return;
		}

		SubjectInfo matchingIdenticalSubject =
				DeduplicateImportedSubjects.findIdenticalSubject(loaded_subject, subjects);
		// An identical existing subject is reused, and the loaded subject is never saved.
		if (matchingIdenticalSubject != null)
		{
			test.setSubject(matchingIdenticalSubject);
			session.save(test);
			importManager.setFileImported(source);
			return;
		}

		// This is bad -- we have a subject-id that has different data, so prompt the user
		// for resolution.
		importManager.addProblem(test, justInterpreted);
	}

	/**
	 * Return true if the test is already in the database.
	 * @param test the Test to check
	 * @return true if the session has already been imported
	 */
	private static boolean isDuplicateTest(TestInfo test)
	{
		return isDuplicateTest(test.getImportHash(), test.getGuid());
	}

	/**
	 * Return true if a session exists in the database with the given hash or guid.
	 * @param importHash a unique id for the imported file
	 * @param guid a unique id stored in the file
	 * @return true if a session with a matching importHash or guid exists
	 */
	public static boolean isDuplicateTest(String importHash, String guid)
	{
		// Without a guid only the hash can match; with one, either match counts as a duplicate.
		Criterion c;
		if(guid == null)
			c = Restrictions.eq("importHash", importHash);
		else
			c = Restrictions.or(
					Restrictions.eq("importHash", importHash),
					Restrictions.eq("guid", guid));

		List<SessionInfo> results = DB.query(SessionInfo.class, c);
		// A null result is treated as no duplicate.
		return results != null && !results.isEmpty();
	}
}
