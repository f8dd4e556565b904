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

/**
 * Parse the contents of a T.O.V.A. file and return one or more TestInfo objects that can be
 * used by the rest of the application. More than one TestInfo object might be returned if
 * multiple sessions were saved in one file.
 * <p>
 * Some T.O.V.A. files cannot currently be interpreted. You may provide an Uninterpreted
 * handler to be notified of these files. If you don't provide a handler, TovaDataReader
 * ignores these files by returning null.
 */
public class TovaDataReader
{
	/**
	 * These are compared with the first two bytes of the stream: "TO" means v7, "<?" means XML v8
	 * and "PK" means a zip archive.
	 */
	private static final byte[] tova7Cookie = "TO".getBytes();
	private static final byte[] tova8Cookie = "<?".getBytes();
	private static final byte[] zipCookie = "PK".getBytes();

	/**
	 * @param in the data source
	 * @param source an arbitrary identifier used for error messages; for instance, the filename
	 * @param handleUninterp an Uninterpreted listener
	 * @param customFields import handler for tova8 custom fields
	 * @return one or more TestInfo objects, or null if the file was uninterpreted.
	 * @throws IOException on communication error
	 * @throws InvalidTovaFileException on file read error
	 */
	public static List<TestInfo> readFile(InputStream in, String source,
			UninterpretedEvent handleUninterp,
			CustomFieldManager customFields)
			throws IOException, InvalidTovaFileException
	{
		// Detect T.O.V.A. v7 files by the magic number in the first two bytes
		byte[] cookie = new byte[2];
		in = new BufferedInputStream(in);
		// The buffered wrapper supports mark, and reset lets the chosen parser read from the first
		// byte, cookie included.
		in.mark(2);
		in.read(cookie);
		in.reset();
		if(Arrays.equals(cookie, tova7Cookie))
		{
			// FIXME: pass customFields into the Tova7File constructor instead of running it through
			// static setters.
			Tova7File tovaFile = new Tova7File(in, source);
			TestInfo test = tovaFile.getTestInfo();
			// A v7 file that reads but yields no TestInfo goes to the optional handler, and null
			// is returned. Callers must treat null as "nothing to import", not as an error.
			if(test == null) // notify the optional handleUninterp listener
			{
				if(handleUninterp != null)
					handleUninterp.withUninterpretedFile(tovaFile);
				return null;
			}
			else
				return Collections.singletonList(test);
		}

		// Try to detect v8 formatted files
		if(Arrays.equals(cookie, tova8Cookie))
		{
			ImportTova8Handler tova8 = new ImportTova8Handler(customFields);
			return tova8.importSource(new SAXSource(new InputSource(in)));
		}

		// Zipped v8 file; the first entry is read as the XML document
		if(Arrays.equals(cookie, zipCookie))
		{
			// Only the first entry in the archive is parsed as the XML document.
			ZipInputStream zin = new ZipInputStream(in);
			ZipEntry entry = zin.getNextEntry();
			if(entry == null)
				throw new InvalidTovaFileException("Not a T.O.V.A. file.");
			entry.getName().equals("tova.xml");
			ImportTova8Handler tova8 = new ImportTova8Handler(customFields);
			return tova8.importSource(new SAXSource(new InputSource(zin)));
		}

		// Any other leading bytes end here, and so does an empty stream, because its cookie
		// matches none of the three.
		throw new InvalidTovaFileException("Not a T.O.V.A. file.");
	}
}
