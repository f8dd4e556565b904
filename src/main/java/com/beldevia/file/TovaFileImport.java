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

/** Reads and imports a set of tova data files. */
public class TovaFileImport implements SubjectHandler {

	private static final Logger logger = Logger.getLogger(TovaFileImport.class);

	private final ArrayListModel<ImportField.Defined> definedFields;
	private final ImportManager importManager;
	private boolean isBackup = false;

	public TovaFileImport(ImportManager importManager, ArrayListModel<ImportField.Defined> definedFields) {
		this.importManager = importManager;
		this.definedFields = definedFields;
		
		// Tell Tova7File about our height and weight custom fields
		CustomFields fields = CustomFields.getFields();
		// This is static state on Tova7File, so the fields of the most recently built importer
		// apply to every legacy file read after it.
		Tova7File.useHeightField(fields.findSessionField("Height"));
		Tova7File.useWeightField(fields.findSessionField("Weight"));
	}

	/** Import one file into the database.
	 * @param file The file to import.
	 */
	public void handleFile(File file) {
		String source = file.getName();
		List<TestInfo> tests;
		try (FileInputStream in = new FileInputStream(file)) {
			tests = TovaDataReader.readFile(
					in,
					source,
					uninterpEvent,
					this,
					CustomFields.getFields());
			// signal when uninterpreted file imported, so we can return
			if (tests == null)
				return;
		} catch (Exception e) {
			// Any read failure, including an unknown format, is recorded against this file only,
			// and later files still import.
			importManager.addError(source, e.getMessage());
			logger.warn("Error importing '"+source+"'", e);
			return;
		}
		int i = 0;
		
		int count = tests.size();
		// An XML or zip file with no test records ends here as an error.
		if (count == 0) {
			String msg = "No T.O.V.A. data found";
			importManager.addError(source, msg);
			logger.warn("Error importing '" + source + "'. " + msg);
			return;
		}
		
		for (TestInfo test : tests) {
			String specificSource = source;
			// The suffix is added only when a file holds several tests, e.g. "a.xml (2 / 3)".
			if (count > 1) {
				++i;
				specificSource += " (" + i + " / " + tests.size() + ")";
			}
			handleTest(specificSource, test, false, isBackup);
		}
	}

	private final UninterpretedEvent uninterpEvent = new UninterpretedEvent() {
		@Override
		@Transactional
		public void withUninterpretedFile(Tova7File tovaFile) throws InvalidTovaFileException {
			// Legacy files have no GUID, so duplicates are found by content hash alone.
			if (isDuplicateTest(tovaFile.getHash(), null)) {
				throw new InvalidTovaFileException("Duplicates an imported T.O.V.A. file");
			} else if (tovaFile.getCompletedTrialCount() == 0) {
				throw new InvalidTovaFileException("No test data");
			} else {
				// The file is not saved here; it is queued on the uninterpreted tab.
				importManager.uninterpTab.addUninterpreted(tovaFile);
			}
		}
	};

	@Override
	public void isBackup(boolean backup) {
		// Applies to every test handled after this call, including those of later files, until it
		// is set again.
		isBackup = backup;
	}

	/** Import a subject into the database.
     * @param source A label for the file the subject is read from.
	 * @param loaded_subject Subject information to import (with or without id).
	 */
	@Override
	@Transactional
	public void handleSubject(String source, SubjectInfo loaded_subject) {
		Map custom = loaded_subject.getCustomFields();
		// Defined subject fields overwrite values read from the file.
		for (ImportField.Defined definedField : definedFields) {
			if ("SubjectFieldDef".equals(definedField.getEntity())) {
				custom.put(definedField.getField(), definedField.getValue());
			}
		}
		
		// check for a matching subject
		List list = ResolveDuplicateSubjects.getMatchingSubjectsList(loaded_subject, true);
		if (list.isEmpty()) {
			DB.getCurrentSession().save(loaded_subject);
			importManager.setFileImported(source);
		} else {
			// An identical stored subject means nothing is saved, yet the file still counts as
			// imported; any other match is left to the user.
			SubjectInfo existingSubject = DeduplicateImportedSubjects.findIdenticalSubject(loaded_subject, list);
			if (existingSubject != null) {
				importManager.setFileImported(source);
			} else {
				importManager.addProblem(loaded_subject, source);
			}
		}
	}

	/** Import a test into the database.
     * @param source A label for the file the test is read from.
	 * @param test Test information to import (with or without id).
	 */
	@Transactional
	public void handleTest(String source, TestInfo test, boolean justInterpreted, boolean isBackup) {
		Session session = DB.getCurrentSession();

		// Check for duplicates.
		if (isDuplicateTest(test)) {
			importManager.addError(source, "Duplicate test ignored.");
			return;
		}

		// Report errors in the data file
		for (String s: test.getErrors()) {
			importManager.addWarning(source, s);
		}

		// Unless we're explicitly restoring from a backup, update the import info
		if (!isBackup) {
			String test_importFile = test.getImportFile();
			if (test_importFile == null || test_importFile.isEmpty()) {
				test.setImportFile(source);
			}
			if (test.getImportDate() == null) {
				test.setImportDate(new GregorianCalendar());
			}
		}
		
		// Set defined custom fields
		Map custom = test.getCustomFields();
		for (ImportField.Defined definedField : definedFields) {
			if ("SessionFieldDef".equals(definedField.getEntity())) {
				custom.put(definedField.getField(), definedField.getValue());
			}
		}
		
		SubjectInfo loaded_subject = test.getSubject();
		
		// A subject that's already known to be in the database.
		if( loaded_subject.getId() != null ) {
			session.save(test);
			importManager.setFileImported(source);
			return;
		}

		// At this point, we know the subject isn't in the database -
		// they're imported from another database or file.
		
		// Set defined custom fields
		{
			Map subjectCustom = loaded_subject.getCustomFields();
			for (ImportField.Defined definedField: definedFields) {
				if ("SubjectFieldDef".equals(definedField.getEntity())) {
					subjectCustom.put(definedField.getField(), definedField.getValue());
				}
			}
		}

		// check for a matching subject
		List list = ResolveDuplicateSubjects.getMatchingSubjectsList(loaded_subject, true);
		if (list.isEmpty()) {
			session.save(loaded_subject);
			session.save(test);
			importManager.setFileImported(source);
		} else {
			SubjectInfo existingSubject = DeduplicateImportedSubjects.findIdenticalSubject(loaded_subject, list);
			if (existingSubject != null) {
				// The test is moved to the stored subject, so the loaded copy is never saved.
				test.setSubject(existingSubject);
				session.save(test);
				importManager.setFileImported(source);
			} else {
				// Nothing is saved; the test waits until the user resolves its subject.
				importManager.addProblem(test, justInterpreted);
			}
		}
	}

	private static boolean isDuplicateTest(TestInfo test) {
		return isDuplicateTest(test.getImportHash(), test.getGuid());
	}

	// Tova 7 and earlier does not have a GUID
	public static boolean isDuplicateTest(String importHash, String testGuid) {
		final Criterion c;
		
		// Without a GUID only the hash is compared; with one, either match counts as a duplicate.
		if (testGuid == null) {
			c = Restrictions.eq("importHash", importHash);
		} else {
			c = Restrictions.or(
					Restrictions.eq("importHash", importHash),
					Restrictions.eq("guid", testGuid));
		}
		
		List<SessionInfo> results = DB.query(SessionInfo.class, c);
		// A null result counts as no match.
		return (results != null && !results.isEmpty());
	}
}
