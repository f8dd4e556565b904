/*
 * Identifies a data file by its first two bytes and parses it into TestInfo records. Files
 * starting with "TO" go through Tova7File, which gives a one-element list, or null once an
 * uninterpretable file has been passed to the callback. XML input and the first entry of a zip
 * archive go through ImportTova8Handler, which also hands subjects to the SubjectHandler. Any
 * other input throws InvalidTovaFileException.
 */
package com.beldevia.file;

import com.beldevia.data.CustomFieldManager;
import com.beldevia.data.TestInfo;
import com.beldevia.reports.ImportTova8Handler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;

/** Read TestInfo records from a tova data file. */
public class TovaDataReader {
	final private static byte[] tova7Cookie = "TO".getBytes();
	final private static byte[] tova8Cookie = "<?".getBytes();
	final private static byte[] zipCookie   = "PK".getBytes();
	
	public static List<TestInfo> readFile(InputStream in, String name, UninterpretedEvent handleUninterp, SubjectHandler subjectHandler, CustomFieldManager customFields)
	throws IOException, InvalidTovaFileException {
		byte[] cookie = new byte[2];
		in = new BufferedInputStream(in);
		// The mark and reset let the chosen parser read from the first byte. A stream shorter than
		// two bytes matches none of the three cookies.
		in.mark(2);
		in.read(cookie);
		in.reset();
		if (Arrays.equals(cookie, tova7Cookie)) {
			final Tova7File tovaFile = new Tova7File(in, name);
			TestInfo test  = tovaFile.getTestInfo();
			// A null test means the file could not be interpreted; the caller receives null rather
			// than a list.
			if (test == null) {
				if (handleUninterp != null) {
					handleUninterp.withUninterpretedFile(tovaFile);
				}
				return null;
			} else {
				return Collections.singletonList(test);
			}
		} else if (Arrays.equals(cookie, tova8Cookie)) {
			ImportTova8Handler tova8 = new ImportTova8Handler(customFields, name, subjectHandler);
			return tova8.importSource(new SAXSource(new InputSource(in)));
		} else if (Arrays.equals(cookie, zipCookie)) {
			ZipInputStream zin = new ZipInputStream(in);
			

			// Only the first entry is parsed, and an archive with no entries is rejected.
			ZipEntry entry = zin.getNextEntry(); 
			if (entry == null) {
				throw new InvalidTovaFileException("Not a T.O.V.A. file.");
			}
			entry.getName().equals("tova.xml");

			ImportTova8Handler tova8 = new ImportTova8Handler(customFields, name, subjectHandler);
			return tova8.importSource(new SAXSource(new InputSource(zin)));
		} else {
			throw new InvalidTovaFileException("Not a T.O.V.A. file.");
		}
	}
}
