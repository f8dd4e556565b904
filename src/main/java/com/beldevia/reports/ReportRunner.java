/*
 * Command-line runner that builds a report from stored session files. main removes dash options,
 * and it uses the first remaining argument as a report class name in this package if such a class
 * exists, or Export otherwise. The remaining arguments are files or directories, read recursively;
 * with none, data is read from standard input. All tests are gathered first, then passed once to
 * prepReport and again to runReport, either one output file per test or all together to standard
 * output.
 */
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
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Main-less utility runner for reports that can be accessed by classname.
 */
public class ReportRunner {
	/**
	 * Shared result for any file that fails to load, so iteration just moves on.
	 */
	private static final Iterator<TestInfo> empty =
		Collections.<TestInfo>emptyList().iterator();

	/**
	 * Reads all sessions from one stream and prints each session's import errors, with a single
	 * header per file.
	 */
	private static Iterator<TestInfo> load(InputStream in, String name) {
		List<TestInfo> infos;
		try {
			infos = TovaDataReader.readFile(in, name, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			return empty;
		}
		if (infos == null) {
			System.err.println("Error importing '" + name + "'");
			return empty;
		}
		String errorHeader = name == null ? "Errors:\n" :
				"Errors in \"" + name + "\":\n";
		for (TestInfo info : infos) {
			List<String> errors = info.getErrors();
			if (errors != null && errors.size() > 0) {
				System.err.print(errorHeader);
				// Blanked after the first use so the header prints only once even if several
				// sessions have errors.
				errorHeader = "";
				for (String err : errors)
					System.err.println("  " + err);
			}
		}
		return infos.iterator();
	}

	/**
	 * Lazily expands names into sessions: a directory is walked recursively, and anything else is
	 * loaded as a file. Top-level names get a null dir, so they resolve against the working
	 * directory.
	 */
	private static Iterator<TestInfo> findFiles(Iterator<String> names,
								final File dir) {
		return new ConcatIterator<TestInfo>(
				new MapIterator<String, Iterator<TestInfo>>(names) {
					@Override
					public Iterator<TestInfo> map(String name) {
						File file = new File(dir, name);
						String[] children = file.list();
						// list returns null for anything that is not a readable directory, so such
						// entries are loaded as data files.
						if (children != null) {
							return findFiles(
						              Arrays.asList(children).iterator(),
						                file);
						} else {
							try {
								return load(
										new FileInputStream(file),
										file.getPath());
							} catch (FileNotFoundException e) {
								System.err.println(
								            e.toString());
								return empty;
							}
						}
					}
				});
	}

	public static void main(String[] args) throws Exception {
		List<String> options = new ArrayList<String>(Arrays.asList(args));
		boolean interpret = false;
		boolean protect = false;
		String outName = null;
		int count = 1;
		for (Iterator<String> it = options.iterator(); it.hasNext(); ) {
			String option = it.next();
			// Each argument must be non-empty, since its first character is read; arguments
			// without a dash stay as positional names.
			if (option.charAt(0) != '-')
				continue;
			it.remove();
			if (option.equals("-interpret")) {
				interpret = true;
			} else if (option.equals("-protect")) {
				protect = true;
			} else if (option.equals("-o")) {
				if (!it.hasNext()) {
					System.err.println("missing name after option: "+option);
					System.exit(1);
				}
				outName = it.next();
				it.remove();
			} else {
				System.err.println("unrecognized option: "+option);
				System.exit(1);
			}
		}

		Class<?> reportclass = null;
		if (!options.isEmpty()) {
			try {
				// For "ReportRunner Export a.dat" the class is found and "Export" is removed; for
				// "ReportRunner a.dat" lookup fails, "a.dat" stays a file name and Export is used.
				reportclass = Class.forName("com.beldevia.reports."+
								    options.get(0));
			} catch (ClassNotFoundException e) {}
		}
		if (reportclass != null)
			options.remove(0);
		else
			reportclass = Export.class;
		// The class must implement Report and have an accessible no-argument constructor.
		Report report = (Report) reportclass.newInstance();

		// These globals are set before any session is read, since the file iterators load lazily
		// while being consumed.
		Tova7File.useHeightField(new FieldDef("Height"));
		Tova7File.useWeightField(new FieldDef("Weight"));
        List<EventType> ev = new ArrayList<EventType>();
        for(TovaEvent event: TovaEvent.values())
            ev.add(new EventType(event));
        TestInfo.setEventTypes(ev);

		Iterator<TestInfo> tests;
		if (options.isEmpty()) {
			tests = load(System.in, null);
		} else {
			tests = findFiles(options.iterator(), null);
		}
		if (report instanceof Export)
			((Export) report).setInterpret(interpret);
		report.setProtect(protect);
		// Iterators can be used only once, so the tests are copied into a list for both prepReport
		// and runReport.
		List<TestInfo> all = new ArrayList<TestInfo>();
		while (tests.hasNext())
			all.add(tests.next());
		report.prepReport(all.iterator());
		tests = all.iterator();
		if (outName != null) {
			while (tests.hasNext()) {
				TestInfo test = tests.next();
				String name;
				// With outName "rep" and extension ".pdf", the files are rep.pdf, rep-2.pdf,
				// rep-3.pdf and so on.
				if (count > 1)
					name = outName + "-" + count +
								report.getExtension();
				else
					name = outName + report.getExtension();
				System.out.println("Report output to " + name);
				report.runReport(test, new FileOutputStream(name));
				count++;
			}
		} else {
			report.runReport(tests, System.out);
		}
		System.exit(0);
	}
}
