/*
 * Opens the import workflow in three stages: an explanation dialog, a file chooser, then
 * ImportManager's import window. That window is remembered, so a repeat click brings it forward
 * instead of starting a second import.
 */
package com.beldevia.ui;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JLabel;

/**
 * This action opens the Import Manager.
 */
@SuppressWarnings("serial")
public class ImportAction extends SingletonFrame {
	private final String name;
	
	public ImportAction(String name) {
		super(name, ImportManager.class);
		this.name = name;
	}

	private Window window = null;
	
	@Override
	public synchronized void actionPerformed(ActionEvent e) {
		
		// A remembered window that is still visible is raised and the click ends there. A hidden
		// one is forgotten so a fresh import can start.
		if (window != null) {
			if (window.isVisible()) {
				window.toFront();
				return;
			}
			window = null;
		}

		// offer a brief explanation
		String msg = "<html>Importing T.O.V.A. 7 or 8 files follows a four step process:<ol>";
		msg += "<li>Choose which T.O.V.A. files you want to import and start the import process.";
		msg += "<li>Credit any uncredited T.O.V.A. 7 files you might have tried to import.";
		msg += "<li>Resolve any subjects that might be the same as existing subjects.";
		msg += "<li>Review import errors.</ol>";
		if (!TOptionPane.showConfirmDialog(new JLabel(msg), "Importing T.O.V.A. files", Dialog.ModalityType.APPLICATION_MODAL))
			return;
		
		// browse for files
		File[] files = ImportManager.browseForFiles(name);
		// A null file array starts no import and keeps no window.
		if (files != null) {
			window = ImportManager.importFiles(files);
			window.addWindowListener(close);
		}
	}

}
