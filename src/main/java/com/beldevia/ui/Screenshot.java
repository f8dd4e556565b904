/*
 * Captures screen images with java.awt.Robot and shows them scaled to fit a panel. add binds three
 * keys on a frame's content pane that work whenever its window has focus. F2 captures the frame's
 * bounds and F3 captures the whole screen, both appending to the static snapshots list shared by
 * every frame. F4 opens a new frame that lays out every snapshot collected so far side by side.
 * The static helpers return a capture as a Displayer, as a Screenshot, or as a PNG file. Capture
 * failures are logged and give null, except in snapFrameToFile, which opens an ErrorDialog.
 */
package com.beldevia.ui;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

/**
 * Utility class to handle screen captures.
 */
public class Screenshot {
	/** Log4j logger. */
	private static final Logger logger = Logger.getLogger(Screenshot.class);

	/** This panel will display an image. (Can resize to current window size.) */
	static class Displayer extends JPanel {
		BufferedImage image;
		public Displayer(BufferedImage image) {
			this.image = image;
			// The preferred size is a quarter of the image, but at least 400x300; a 1920x1080
			// image gives 480x300, because 1080/4 = 270 is raised to 300.
			setPreferredSize(new Dimension(
					Math.max(400, image.getWidth()/4),
					Math.max(300, image.getHeight()/4)
					));
		}
		
		@Override
		public void paint(Graphics g) {
			// The smaller of the width and height ratios keeps the aspect ratio. For example, a
			// 1920x1080 image in a 480x300 panel uses min(0.25, 0.278) = 0.25 and is drawn at
			// 480x270 from the top-left corner.
			float aspectRatio = Math.min((float)getWidth()/image.getWidth(), (float)getHeight()/image.getHeight());
			g.drawImage(image, 0, 0, (int)(image.getWidth()*aspectRatio), (int)(image.getHeight()*aspectRatio), null);
		}
	}
	
	/**
	 * The F2 and F3 actions append to this list and F4 reads it.
	 */
	static ArrayList<BufferedImage> snapshots = new ArrayList<BufferedImage>();
	
	public static Displayer getSnapshot() {
		try {
			BufferedImage image = snapScreen();
			return new Displayer(image);
		} catch (AWTException e) {
			logger.warn("Error getting screen capture.");
			// Callers must handle null when the capture fails.
			return null;
		}
	}
	
	public static void add(final TFrame frame) {
		// The content pane must be a JPanel, or this cast throws.
		final JPanel p = (JPanel) frame.getContentPane();
		
		// F2 takes a snapshot of the frame
		p.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F2"), "snapFrame");
		p.getActionMap().put("snapFrame", new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				try {
					// On failure the exception message is logged and nothing is added.
					snapshots.add(snapFrame(frame));
				} catch (Exception e) {
					logger.info(e.getMessage());
				}
			}
		});
		
		// F3 takes a snapshot of the screen
		p.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F3"), "snapScreen");
		p.getActionMap().put("snapScreen", new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				try {
					Toolkit toolkit = Toolkit.getDefaultToolkit();
					Dimension screenSize = toolkit.getScreenSize();
					Rectangle screenRect = new Rectangle(0, 0, screenSize.width, screenSize.height);
					Robot robot = new Robot();

					BufferedImage image = robot.createScreenCapture(screenRect);
					snapshots.add(image);
				} catch (Exception e) {
					logger.info(e.getMessage());
				}
			}
		});
		
		// F4 shows all snapshots taken so far
		p.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F4"), "showShots");
		p.getActionMap().put("showShots", new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				// With no snapshots, F4 does nothing.
				if (snapshots.isEmpty())
					return;
				
				// Each press opens a new frame holding every snapshot taken so far.
				TFrame frame = new TFrame("Display");
				frame.setLayout(new BorderLayout());
				
				Box p = Box.createHorizontalBox();
				for (BufferedImage image : snapshots) {
					JPanel p2 = new JPanel(new BorderLayout());
					p2.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
					p2.add(new Displayer(image), BorderLayout.CENTER);
					p.add(p2);
				}
				
				frame.add(p, BorderLayout.CENTER);
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
	
	private BufferedImage image = null;
	
	private Screenshot(BufferedImage image) {
		this.image = image;
	}
	
	public BufferedImage getImage() {
		return image;
	}
	
	public Displayer getPanel() {
		return new Displayer(image);
	}
	
	/**
	 * Any exception during capture is logged and gives null instead of an instance.
	 */
	public static Screenshot takeSnapshot() {
		try {
			Robot robot = new Robot();
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Dimension screenSize = toolkit.getScreenSize();
			Rectangle screenRect = new Rectangle(0, 0, screenSize.width, screenSize.height);
			return new Screenshot(robot.createScreenCapture(screenRect));
		} catch (Exception e) {
			logger.warn("Error getting screen capture.");
			return null;
		}
	}

	private static BufferedImage snapFrame(Window window) throws AWTException {
		Robot robot = new Robot();
		return robot.createScreenCapture(window.getBounds());
	}
	
	private static BufferedImage snapScreen() throws AWTException {
		Robot robot = new Robot();
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension screenSize = toolkit.getScreenSize();
		Rectangle screenRect = new Rectangle(0, 0, screenSize.width, screenSize.height);
		return robot.createScreenCapture(screenRect);
	}

	public static void snapFrameToFile(Window window, File file) {
		try {
			BufferedImage image = snapFrame(window);
			logger.info("Writing screenshot to file '" + file.getAbsoluteFile() + "'.");
			// The image is always written as PNG, whatever extension the file has.
			ImageIO.write(image, "png", file);
		} catch (IOException ex) {
			new ErrorDialog(ex, "Error writing screenshot to file.");
		} catch (AWTException ex) {
			new ErrorDialog(ex, "Error getting screenshot.");
		}
	}
}
