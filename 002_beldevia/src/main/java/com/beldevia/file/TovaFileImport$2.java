/*
 * Background thread that goes through the files in order, checking for cancellation before each
 * one and, if canceled, calling dispose and stopping; otherwise it raises the access$2 count by
 * one and passes the file to access$4.
 */
package com.beldevia.file;

import java.io.File;

import javax.swing.SwingUtilities;

final class TovaFileImport$2 extends Thread {
	private final File[] files;
	final TovaFileImport importer;

	TovaFileImport$2(TovaFileImport tfi, String name, File []files) {
		super(name);
		importer = tfi;
		this.files = files;
	}

	@Override
	public void run() {
		for (File file : files) {
			if (TovaFileImport.access$1(importer).isCanceled()) {
				TovaFileImport.access$1(importer).dispose();
				break;
			}
			TovaFileImport.access$3(importer, TovaFileImport.access$2(importer) + 1);
			// Passed to invokeLater so that setStatus runs on the Swing event thread rather than
			// on this import thread.
			SwingUtilities.invokeLater(new TovaFileImport$2$1(this, file));
			TovaFileImport.access$4(importer, file);
		}
	}
}
