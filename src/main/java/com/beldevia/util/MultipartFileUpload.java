/*
 * Sends text fields and files to a server in one multipart HTTP POST and keeps the outcome for the
 * caller. upload turns each text entry into a UTF-8 string part and each file into a file part,
 * with spaces in names changed to underscores. It posts them through uploadFiles and then clears
 * the part list. The result is held in response, failureError and rejected until the next upload.
 * isFailed, isSucceeded, getMessage, getIcon and getResponse all read these fields, and the
 * mutating methods synchronize on the instance.
 */
package com.beldevia.util;

import com.beldevia.ui.ErrorDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.swing.JOptionPane;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.log4j.Logger;

public class MultipartFileUpload {
	private static final Logger logger = Logger.getLogger(MultipartFileUpload.class);
	/**
	 * Fed to USE_EXPECT_CONTINUE; while false, the body is sent without first waiting for a
	 * 100-continue reply.
	 */
	private boolean useExpectHeader = false;
	/**
	 * Transcript of the last upload, rebuilt on each upload call and read back by getResponse.
	 */
	private StringBuilder response = new StringBuilder("");
	/**
	 * Null means no failure; set on a non-200 status, on a response line containing "FAILED!", or
	 * on any exception during the post.
	 */
	private Exception failureError = null;
	/**
	 * Set when any response line contains "REJECTED!"; a rejection alone leaves upload returning
	 * null.
	 */
	boolean rejected = false;

	/**
	 * Filled by upload and addFileParts, then cleared once the post finishes so the next upload
	 * starts empty.
	 */
	private final ArrayList<Part> parts = new ArrayList<Part>();
	
	/**
	 * Test or example code.
	 */
	public static void main(String[] args) {
		// Posts one text field, "Test_title" after the space is replaced, with no files, and
		// prints the raw transcript.
		MultipartFileUpload uploader = new MultipartFileUpload();
		
		LinkedHashMap<String, String> text = new LinkedHashMap<String, String>();
		LinkedHashMap<String, File> files = new LinkedHashMap<String, File>();
		text.put("Test title", "Test content");
		
		uploader.upload("https://upload.company.example/scripts/upload/", text, files);
		System.out.println(uploader.response);
	}
	
	/**
	 * System property that points every upload at another server (e.g. http://localhost:8090/upload/):
	 * when set it replaces the URL the caller names, keeping the caller's query string.
	 */
	public static final String UPLOAD_URL_PROPERTY = "beldevia.upload.url";

	/**
	 * When the property is set, its value replaces the caller's URL but keeps the caller's query.
	 * For example, property P and sendURL "S?id=7" give P + "?id=7". Without a '?' in sendURL, P
	 * is returned unchanged.
	 */
	static String uploadURL(String sendURL) {
		String url = System.getProperty(UPLOAD_URL_PROPERTY);
		if (url == null || url.isEmpty())
			return sendURL;
		int query = sendURL.indexOf('?');
		return query < 0 ? url : url + sendURL.substring(query);
	}

	private synchronized void uploadFiles(String sendURL) {
		PostMethod filePost = new PostMethod(uploadURL(sendURL));
		filePost.getParams().setBooleanParameter(HttpMethodParams.USE_EXPECT_CONTINUE, useExpectHeader);
		
		try {
			
			// Print parts
			for(Part part : parts)
				logger.debug("Part ["+part.getName()+"] = "+part.length());
			
			// Add parts
			filePost.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[parts.size()]), filePost.getParams()));
			HttpClient client = new HttpClient();
			// The 5000 ms limit covers only establishing the connection, not reading the reply.
			client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);

			// Upload files
			int status = client.executeMethod(filePost);
			if (status == HttpStatus.SC_OK) {
				appendLine("Upload complete, response=");
				
				// read the response
				BufferedReader br = new BufferedReader(new InputStreamReader(filePost.getResponseBodyAsStream()));
				String thisLine;
				// Cleared only on a 200 reply, so a failure left from an earlier call does not
				// outlive a successful one; a later "FAILED!" line sets it again, and the last
				// such line wins.
				failureError = null;
				while (( thisLine=br.readLine())!=null) {
					appendLine(thisLine);
				
					// Both markers are checked on every line, so one reply can mark the upload
					// both rejected and failed.
					if (thisLine.contains("REJECTED!"))
						rejected = true;
					if (thisLine.contains("FAILED!"))
						failureError = new Exception("Server failed to receive this: '"+ thisLine +"'");
				}
				
			} else {
				String msg = HttpStatus.getStatusText(status);
				failureError = new Exception("Upload failed: '"+msg+"'");
				appendLine("Upload failed, response="+msg);
			}
			
		} catch (UnknownHostException ex) {
			failureError = new Exception("Uploading this contact request failed.\n\n"
					+ "There may be a problem with this system's internet connection.", ex);
		} catch (Exception ex) {
			failureError = new Exception("Uploading this contact request failed.", ex);
		} finally {
			// Runs on every path, so the connection is returned even when the post throws.
			filePost.releaseConnection();
		}
		
	}
	
	private synchronized void addFileParts(LinkedHashMap<String, File> files) {
		
		// A null file map is allowed and adds no parts.
		if (files == null)
			return;
		
		for(String key : files.keySet()) {
			String title = key.replace(" ", "_");
			File file = files.get(key);
			
			// Check for file
			if (!file.exists()) {
				parts.add(new StringPart(title, "File '"+file.getAbsolutePath()+"' not found."));
				continue;
			}
			
			// Add valid file part
			try {
				logger.debug(file.getName());
				parts.add(new FilePart(title, file));
			} catch (FileNotFoundException ex) {
				new ErrorDialog(ex);
			}
		}
	}
	
	/**
	 * Returns failureError, which is null on success, including when the server only rejected part
	 * of the data. text must not be null, since its key set is read directly.
	 */
	public synchronized Exception upload(String sendURL, LinkedHashMap<String, String> text, LinkedHashMap<String, File> files) {
		response = new StringBuilder("");
		rejected = false;
		
		for (String key : text.keySet()) {
			String value = text.get(key);
			parts.add(new StringPart(key.replace(" ", "_"), value, "UTF-8"));
		}

		// Upload files
		addFileParts(files);
		// Blocks until the post finishes or fails, so the outcome fields are final when upload
		// returns.
		uploadFiles(sendURL);
		
		parts.clear();
		
		return failureError;
	}
	
	public boolean isFailed() {
		if ( failureError != null)
			return true;
		return false;
	}
	
	/**
	 * Needs both no failure and no rejection, so a rejected-only upload reads as neither failed
	 * nor succeeded.
	 */
	public boolean isSucceeded() {
		if ( failureError == null && !rejected)
			return true;
		return false;
	}
	
	private synchronized void appendLine(String line) {
		response.append(line+"\n");
	}
	
	public String getResponse() {
		// The user-facing summary from getMessage comes first, followed by the raw server
		// transcript.
		return getMessage() + "\n" + response.toString();
	}
	
	/**
	 * A failure takes precedence over a rejection, and getIcon uses the same order.
	 */
	public String getMessage() {
		if ( failureError != null) {
			return failureError.getMessage()+"\n\n"
					+ "If upload continues to fail, you should 'Save' instead "
					+ "and email the information to support@company.example as an attachment.";
		} else if ( rejected) {
			return "Some part of your contact request failed to upload.";
		}
		
		return "Your contact request succeeded.";
	}
	
	/**
	 * Maps failure, rejection and success to the JOptionPane error, warning and information
	 * message types.
	 */
	public int getIcon() {
		if ( failureError != null) {
			return JOptionPane.ERROR_MESSAGE;
		} else if ( rejected) {
			return JOptionPane.WARNING_MESSAGE;
		}
		
		return JOptionPane.INFORMATION_MESSAGE;
	}
}
