package com.beldevia.reports;

import com.beldevia.data.EventType;
import com.beldevia.data.FieldDef;
import com.beldevia.data.TestInfo;
import com.beldevia.data.TovaEvent;
import com.beldevia.file.Tova7File;
import com.beldevia.file.TovaDataReader;
import com.beldevia.util.ConcatIterator;
import com.beldevia.util.MapIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ReportRunner {

	/**
	 * A shared, already exhausted iterator, returned whenever a file yields nothing.
	 */
	private static final Iterator<TestInfo> empty = Collections.<TestInfo>emptyList().iterator();

	/**
	 * Attempt to read TestInfo structures from an input stream.
	 * 
	 * @param in
	 *            InputStream to read
	 * @param name
	 *            Name of the file.
	 * @return an Iterator of TestInfo objects read from in.
	 */
	private static Iterator<TestInfo> load(InputStream in, final String name) {
		List<TestInfo> infos;
		try {
			infos = TovaDataReader.readFile(in, name, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			return empty;
		}
		if (infos == null) {
			System.err.println("Error importing '" + name + "'");
			return empty;
		}
		// The header is printed once per file, before the first test that has errors, and the
		// empty string stands in after that.
		String errorHeader = (name == null) ? "Errors:\n" : "Errors in \"" + name + "\":\n";
		for (TestInfo info: infos) {
			List<String> errors = info.getErrors();
			if (errors != null && errors.size() > 0) {
				System.err.print(errorHeader);
				errorHeader = "";
				for (String err: errors) {
					System.err.println("  " + err);
				}
			}
		}
		return infos.iterator();
	}

	/**
	 * File tree walker. Accessible files are loaded and returned. Files that
	 * cannot be opened are skipped.
	 * 
	 * @param names
	 *            The files to process
	 * @param dir
	 *            base directory
	 * @return a concatenation of the iterators from all of the files.
	 */
	private static Iterator<TestInfo> findFiles(Iterator<String> names, final File dir) {
		// file.list() returns null for anything that is not a directory. Directories are walked
		// recursively, and every other path is loaded as a data file.
		return new ConcatIterator<TestInfo>(new MapIterator<String, Iterator<TestInfo>>(names) {
			@Override
			public Iterator<TestInfo> map(String name) {
				// On the first call dir is null, so names resolve like new File(name), relative to
				// the working directory.
				File file = new File(dir, name);
				String[] children = file.list();
				if (children != null)
					return findFiles(Arrays.asList(children).iterator(), file);
				try {
					return load(new FileInputStream(file), file.getPath());
				} catch (FileNotFoundException e) {
					System.err.println(e.toString());
				}
				return empty;
			}
		});
	}

	/**
	 * Arguments starting with '-' may appear anywhere. The first remaining argument may name a
	 * report class, and the rest are files or directories.
	 */
	public static void main(String[] args) throws Exception {
		// Builtin boolean options
		List<String> options = new ArrayList<String>(Arrays.asList(args));
		boolean interpret = false;
		boolean protect = false;
		for (Iterator<String> it = options.iterator(); it.hasNext();) {
			String option = it.next();
			if (option.charAt(0) != '-')
				continue;
			it.remove();
			if (option.equals("-interpret"))
				interpret = true;
			else if (option.equals("-protect"))
				protect = true;
			else {
				System.err.println("unrecognized option: " + option);
				System.exit(1);
			}
		}
		// Use the first argument as the report class if it names one in this package
		Class<?> reportclass = null;
		if (!options.isEmpty())
			try {
				// Only the simple name of a class in this package is tried. If no such class
				// exists, the argument stays in the list as a file and Export is used.
				reportclass = Class.forName("com.beldevia.reports." + options.get(0));
			} catch (ClassNotFoundException e) {
			}
		if (reportclass != null)
			options.remove(0);
		else
			reportclass = Export.class;
		// The chosen class must implement Report and have a public no-argument constructor.
		Report report = (Report) reportclass.newInstance();

		// Fields needed for most reports
		Tova7File.useHeightField(new FieldDef("Height"));
		// These fields are registered before any file is loaded.
		Tova7File.useWeightField(new FieldDef("Weight"));
		List<EventType> ev = new ArrayList<EventType>();
		for (TovaEvent event: TovaEvent.values()) {
			ev.add(new EventType(event));
		}
		// The event types must be set before loading, because the importer resolves event names
		// through TestInfo.findEvent.
		TestInfo.setEventTypes(ev);

		// Load tests from the named files, or from stdin if none are given
		Iterator<TestInfo> tests;
		if (options.isEmpty())
			tests = load(System.in, null);
		else
			tests = findFiles(options.iterator(), null);
		if (report instanceof Export)
			((Export) report).setInterpret(interpret);
		report.setProtect(protect);
		report.runReport(tests, System.out);
		System.exit(0);
	}
}
