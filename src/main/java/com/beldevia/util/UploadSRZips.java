/*
 * Shows a Swing window that mirrors every log event reaching the root log4j logger into a
 * scrolling text area. A background thread then asks the user for zip files and handles each one
 * in turn. It extracts each zip into the platform temp directory and maps each file-name stem to
 * its extracted file. Zips that fail to extract, hold no entries or yield fewer than three keys
 * are skipped with an error. Otherwise the files plus one fixed text note go out as a multipart
 * upload. An extracted file keyed "URL" overrides the default endpoint, and the upload outcome is
 * logged, so it shows in the window.
 */
package com.beldevia.util;

import com.beldevia.ui.ImportManager;
import com.beldevia.ui.TFrame;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.DefaultCaret;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public class UploadSRZips extends TFrame
{
	private static final Logger logger = Logger.getLogger(UploadSRZips.class);

	private final JTextArea ta;

	/**
	 * Copies each formatted log event into the text area; the layout it formats with is the
	 * PatternLayout set in the constructor.
	 */
	class TextAreaAppender extends AppenderSkeleton
	{
		public void close()
		{
		}

		public boolean requiresLayout()
		{
			return true;
		}

		protected void append(final LoggingEvent event)
		{
			// Events can arrive from any thread, including the upload thread, so the text area
			// update is queued onto the Swing event dispatch thread.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					ta.append(getLayout().format(event));
				}
			});
		}
	}

	public UploadSRZips()
	{
		super("T.O.V.A. Support Request Uploader");
		getRootPane().setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		Container c = this;
		c.setLayout(new BorderLayout(5, 5));
		TextAreaAppender appender = new TextAreaAppender();
		// Puts the message first, then an ISO8601 timestamp, the level padded to five characters,
		// the short logger name, and the method and line.
		appender.setLayout(new PatternLayout("%m - %d{ISO8601} %5p %c{1}.%M:%L%n"));
		Logger.getRootLogger().addAppender(appender);
		ta = new JTextArea("", 40, 80);
		DefaultCaret caret = (DefaultCaret) ta.getCaret();
		// Keeps the caret at the end of appended text so the view follows the newest output.
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		JScrollPane sp = new JScrollPane(ta);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		c.add(sp, BorderLayout.CENTER);
		c.add(new JLabel("Progress/Output from upload"), BorderLayout.NORTH);

		// Browsing and uploading run off the event thread so the window keeps repainting while log
		// lines arrive.
		new Thread(new Runnable()
		{
			public void run()
			{
				File[] files = ImportManager.browseForFiles("Upload", "Select TSRs to upload...");

				// Cancelling the file chooser ends the whole application.
				if (files == null)
					System.exit(0);

				// textPieces is reused across zips; its single key is overwritten each time, so it
				// always names only the current zip.
				LinkedHashMap<String, String> textPieces = new LinkedHashMap<String, String>();
				LinkedHashMap<String, File> filePieces = new LinkedHashMap<String, File>();

				// assemble and upload a support request for each file
				for (File file : files)
				{
					logger.info("\n-------------------------------------\nUploading '" + file.getName() + "'\n"
							+ "-------------------------------------\n");
					// Cleared per zip so each upload sends only that zip's extracted files.
					filePieces.clear();
					// unzip to temp directory
					String dest = Platform.getTempPath();

					// unzip the zip file
					try
					{
						explodeZipFile(file.getAbsolutePath(), dest, filePieces);
					}
					catch (IOException e)
					{
						logger.error("Couldn't unzip '" + file.getName() + "'. Upload canceled.", e);
						continue;
					}

					// notify if there's nothing in this zip file
					if (filePieces.isEmpty())
					{
						logger.error("This zip file, '" + file.getName() + "' is empty. Upload canceled.");
						continue;
					}
					
					// cancel the upload if the zip file holds fewer than three files
					int total = filePieces.size();
					// Counts distinct keys, not entries: details.txt and details.xml share one
					// key, so such a zip counts as one.
					if (total < 3)
					{
						logger.error("This zip file, '" + file.getName() + "' contained only one or two files. Upload canceled.");
						continue;
					}

					textPieces.put(
							"_This support request was uploaded manually",
							"This support request, '" + file.getAbsolutePath() + "' was uploaded manually.");
					// A failed upload is only logged, and the loop moves on to the next zip.
					upload(textPieces, filePieces);
				}
			}
		}, "Uploading support request.").start();

		setDefaultCloseOperation(EXIT_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	public static void main(String[] args) throws Exception
	{
		// Sets the system look and feel on the event thread, silently keeping the default if that
		// fails.
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				try
				{
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				}
				catch (Exception e)
				{
				}
			}
		});

		new UploadSRZips();
	}

	/**
	 * Unzip a zip file into dest. Each extracted file is stored in filePieces, keyed by its name up to the first dot
	 * ("details" is keyed as "Basic information").
	 * 
	 * @param filename
	 * @param dest
	 * @param filePieces
	 * @throws IOException
	 */
	public void explodeZipFile(String filename, String dest, LinkedHashMap<String, File> filePieces) throws IOException
	{
		ZipInputStream zipinputstream = null;
		byte[] buf = new byte[1024];
		zipinputstream = new ZipInputStream(new FileInputStream(filename));
		// A null first entry returns with the map unchanged, which the caller then reports as an
		// empty zip.
		ZipEntry zipentry = zipinputstream.getNextEntry();
		try
		{
			if(zipentry == null)
			{
				logger.error("Nothing found inside. Maybe '" + filename + "' isn't a .zip file?");
				return;
			}
			
			// iterate through entries
			// store each file individually
			while (zipentry != null)
			{
				String entryName = zipentry.getName();
				logger.info("entryname " + entryName);
				int n;
				FileOutputStream fileoutputstream;
				File newFile = new File(entryName);
				String directory = newFile.getParent();
				if (zipentry.isDirectory())
				{
					zipinputstream.closeEntry();
					zipentry = zipinputstream.getNextEntry();
					continue;
				}
				// An entry that resolves outside dest throws IOException, which aborts the rest of
				// this zip.
				File destFile = resolveEntry(dest, entryName);
				if (directory != null)
					destFile.getParentFile().mkdirs();
				fileoutputstream = new FileOutputStream(destFile);

				try
				{
					// Copies the current entry 1024 bytes at a time until read returns -1 at the
					// entry's end.
					while ((n = zipinputstream.read(buf, 0, 1024)) > -1)
						fileoutputstream.write(buf, 0, n);
				}
				finally
				{
					fileoutputstream.close();
				}
				zipinputstream.closeEntry();
				zipentry = zipinputstream.getNextEntry();
				String firstPart = destFile.getName();
				// For example, "log.2.txt" becomes "log", ".hidden" has index 0 and stays whole,
				// and "details.xml" becomes "Basic information"; a repeated key replaces the
				// earlier file.
				int index = firstPart.indexOf('.');
				if(index > 0)
					firstPart = firstPart.substring(0, firstPart.indexOf('.'));
				if(firstPart.equals("details"))
					firstPart = "Basic information";
				filePieces.put(firstPart, destFile);
			}
		}
		finally
		{
			zipinputstream.close();
		}
	}

	/**
	 * Joins dest and entryName by plain concatenation, so dest must end with a separator. Example:
	 * dest "/tmp/" with "../a" canonicalizes to "/a", fails the prefix check and throws.
	 */
	private static File resolveEntry(String dest, String entryName) throws IOException
	{
		File destFile = new File(dest + entryName);
		// The canonical parent of dest plus "x" gives the canonical dest directory itself.
		String basePath = new File(dest + "x").getCanonicalFile().getParentFile().getPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		if (!destFile.getCanonicalPath().startsWith(basePath))
			throw new IOException("Zip entry '" + entryName + "' is outside of the target directory.");
		return destFile;
	}

	/**
	 * Posts to the built-in endpoint unless the zip supplied a file keyed "URL". If reading that
	 * file fails, the error is logged and the default is kept.
	 */
	private void upload(LinkedHashMap<String, String> textPieces, LinkedHashMap<String, File> filePieces)
	{
		String sendURL = "https://uploads.example/scripts/upload/";

		try
		{
			// get url string from file
    		File urlFile = filePieces.get("URL");
    		if (urlFile != null)
    			sendURL = FileUtility.readTextFile(urlFile);
		}
		catch (IOException e)
		{
    		logger.error("Failed to get requests URL", e);
		}
		MultipartFileUpload uploader = new MultipartFileUpload();
		Exception uploadFailure = uploader.upload(sendURL, textPieces, filePieces);
		// The uploader returns the exception on failure and null on success; success logs the
		// server response.
		if (uploadFailure != null)
		{
			logger.info(uploadFailure);
		}
		else
		{
			logger.info(uploader.getResponse());
		}
	}
}
