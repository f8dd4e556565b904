/*
 * Gives each window the application icon and a help button keyed by a tag derived from the window.
 * It also adds key bindings on the window's content pane: F1 for help, and F2 for a screenshot
 * when a screenshot folder is set. The folder is static, and it must be set before a window is
 * built for that window to get F2.
 */
package com.beldevia.ui;

import com.beldevia.util.Platform;

import java.awt.Dialog;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;

import org.apache.log4j.Logger;

public class TOVAWindowHelper {
    private static final Logger logger = Logger.getLogger(TOVAWindowHelper.class);

	private static File screenshotPath = null;
	private final HelpButton help;
	
	/**
	 * For example, "com.beldevia.ui.SubjectsFrame$1" gives "SubjectsFrame". The generic TDialog,
	 * TFrame and TOptionPane classes use the window title instead, and give null if there is no
	 * title.
	 */
	public static String getDefaultHelpTag(TOVAWindow w) {
		String tag = w.getClass().getName();
		// Only the part after the last dot and before the first $ is kept, so nested and anonymous
		// classes share their outer class's tag.
		tag = tag.substring(tag.lastIndexOf('.') + 1);
		int pos = tag.indexOf('$');
		if (pos >= 0)
			tag = tag.substring(0, pos);
		
		if (tag.equals("TDialog") || tag.equals("TFrame") || tag.equals("TOptionPane")) {
			String title = w.getTitle();
			if (title == null)
				return null;
			tag = w.getTitle();
		}
		
		return tag;
	}
	
	public TOVAWindowHelper(final TOVAWindow window) {
		window.asWindow().setIconImage(getTOVAIcon());
		help = new HelpButton(getDefaultHelpTag(window));
		
		AbstractAction screenshotAction = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				// The image is named after the help key, so every window with the same key writes
				// to the same file and a later shot replaces an earlier one.
				File file = new File(screenshotPath, help.getKey() + ".png");
				Screenshot.snapFrameToFile(window.asWindow(), file);

				TButton b = new TButton("Open in Explorer", 'p');
				char result = TOptionPane.showOptionDialog(window.asWindow(), "Screenshot '"
						+ file.getAbsoluteFile() + "' has probably been created.", "Screenshot",
						new TButton[] { new TButton("OK", 'o'), b }, 'o', 'o',
						Dialog.ModalityType.DOCUMENT_MODAL);
				// "Open in Explorer" acts only on Windows, where it starts explorer.exe with the
				// file selected; elsewhere the choice does nothing.
				if (result == 'p' && Platform.isWindows()) {
					try {
						new ProcessBuilder("explorer.exe", "/select," + file.getAbsolutePath())
								.start();
					} catch (IOException e) {
						new ErrorDialog(e);
					}
				}
			}
		};

		KeyStroke helpStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);

		// The window must be a RootPaneContainer whose content pane is a JPanel, or these casts
		// fail.
		JPanel contentPane = (JPanel) ((RootPaneContainer) window).getContentPane();
		// Focused-window bindings fire whichever component inside the window has focus.
		InputMap inputMap = contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = contentPane.getActionMap();
		inputMap.put(helpStroke, "help");
		actionMap.put("help", help.getAction());
		if (screenshotPath != null) {
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "screenshot");
			actionMap.put("screenshot", screenshotAction);
		}
		
	}
	
	/**
	 * Gets an icon that can be applied to frames and dialogs via 
	 * frame.setIconImage(icon) or dialog.setIconImage(). 
	 * 
	 * @return The icon Image or null if the tova_icon.png image cannot be found.
	 */
	public Image getTOVAIcon() {
		try {
			URL url = TFrame.class.getResource("tova_icon.png");
			// A missing resource gives a null URL, which makes ImageIO.read throw; the catch then
			// logs a warning and returns null.
			Image image = ImageIO.read(url);
			return image;
		} catch(Exception ex) {
			logger.warn("T.O.V.A. icon could not be found.", ex);
			return null;
		}
}

	
	public static void setScreenshotPath(String path) {
		logger.debug("Send screenshots to '" + path + "'");
		screenshotPath = new File(path);
		// A path that does not exist leaves screenshots off, so windows built afterwards get no F2
		// binding.
		if (!screenshotPath.exists()) {
			logger.debug("- That path doesn't exist");
			screenshotPath = null;
		}
 
	}
	
	public static File getScreenshotPath() {
		return screenshotPath;
	}

	public HelpButton getHelpButton() {
		return help;
	}
}
