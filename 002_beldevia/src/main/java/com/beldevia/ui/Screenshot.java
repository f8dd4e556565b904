/*
 * Captures screen images with java.awt.Robot and shows them scaled down inside Displayer panels.
 * add() binds three keys on a frame's content panel. F2 captures that frame's bounds and F3
 * captures the full screen, and both append to the static snapshots list that every frame set up
 * this way shares. F4 opens a window showing all collected images side by side. The static helpers
 * either return a fresh full-screen capture (as a Displayer or a Screenshot wrapper) or write a
 * frame capture to a PNG file. Capture errors are logged or shown in an ErrorDialog instead of
 * being thrown to callers.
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
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

/** Simple screenshot display window.
 * 
 */
public class Screenshot {

	private static final Logger logger =
		Logger.getLogger(Screenshot.class);

	/**
	 * Set only by the private constructor, so it holds the capture made in takeSnapshot.
	 */
	private BufferedImage image = null;
	
	/**
	 * Panel that paints one image scaled to fit its current size, keeping the image's proportions.
	 */
	static class Displayer extends JPanel {
		
		BufferedImage image;
		
		public Displayer(BufferedImage image) {
			this.image = image;
			// The preferred size is a tenth of the image in each direction, but at least 100. For
			// example, 1920x1080 gives 192x108, while 800x600 gives 100x100.
			setPreferredSize(new Dimension(
					Math.max(100, image.getWidth() / 10),
					Math.max(100, image.getHeight() / 10)));
		}
		
		@Override
		public void paint(Graphics g) {
			// Using the smaller of the two ratios makes the whole image fit. For example, a
			// 200x100 panel and a 1000x1000 image give min(0.2, 0.1) = 0.1, so the image is drawn
			// 100x100 from the top-left corner.
			float aspectRatio = Math.min(
					getWidth() / (float)image.getWidth(),
					getHeight() / (float)image.getHeight()
			);
			g.drawImage(
					image, 0, 0, 
					(int)(image.getWidth() * aspectRatio),
					(int)(image.getHeight() * aspectRatio),
					null);
			
		}
		
	}
	
	/**
	 * Captures from the F2 and F3 keys pile up here, and F4 displays whatever has accumulated.
	 */
	static ArrayList<BufferedImage> snapshots = new ArrayList<BufferedImage>();

	/**
	 * Returns null when the capture fails with AWTException, so callers must check for null. Other
	 * exceptions are not caught here.
	 */
	public static Displayer getSnapshot()
	{
        try {
			BufferedImage image = snapScreen();
			return new Displayer(image);
			
        } catch ( AWTException e ) {
        	logger.warn("Error getting screen capture.");
        }
        return null;
	}

	public static void add(final TFrame frame) {
		// The cast requires the frame's content pane to be a JPanel. WHEN_IN_FOCUSED_WINDOW makes
		// the keys work whichever component in the frame has focus.
		JPanel p = (JPanel)frame.getContentPane();

		p.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F2"), "snapFrame");
		p.getActionMap().put("snapFrame", new AbstractAction() {

			public void actionPerformed(ActionEvent arg0) {
				try {
					// The frame captured here is the one passed to add, not whichever window is in
					// front.
					snapshots.add(snapFrame(frame));
				
				} catch (Exception e) {
					// Failures are logged with only their message, and nothing is added to the
					// list.
					logger.info(e.getMessage());
				}
			}
			
		});
		
		p.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F3"), "snapScreen");
		p.getActionMap().put("snapScreen", new AbstractAction() {

			public void actionPerformed(ActionEvent arg0) {
				try {
					Toolkit toolkit = Toolkit.getDefaultToolkit();
			        Dimension screenSize = toolkit.getScreenSize();
			        Rectangle rect = new Rectangle( 0, 0, screenSize.width,screenSize.height );
			        Robot robot = new Robot();
			        BufferedImage image = robot.createScreenCapture( rect );					
					snapshots.add(image);
				
				} catch (Exception e) {
					logger.info(e.getMessage());
				}
			}
			
		});
		
		p.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F4"), "showShots");
		p.getActionMap().put("showShots", new AbstractAction() {

			public void actionPerformed(ActionEvent arg0) {
				// With nothing captured yet, no window is opened.
				if (snapshots.isEmpty()){
					return;
				}
				
				// Each F4 press opens a new Display frame holding every stored image.
				TFrame frame = new TFrame("Display");
				
				frame.setLayout(new BorderLayout());
				
				Box p = Box.createHorizontalBox();
				for (BufferedImage image : snapshots){
					JPanel p2 = new JPanel(new BorderLayout());
					// Adds a 10-pixel margin around each image so neighbouring shots stay apart in
					// the horizontal box.
					p2.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
					p2.add(new Displayer(image), BorderLayout.CENTER);
					p.add(p2);
				}
				
				frame.add(p, BorderLayout.CENTER);
							
				frame.pack();
				
				frame.setVisible(true);
			}
			
		});

	}

	/**
	 * Private, so instances come only from takeSnapshot.
	 */
	private Screenshot(BufferedImage image) {
		this.image = image;
	}
	
	public BufferedImage getImage(){
		return image;
	}
		
	public Displayer getPanel(){
		return new Displayer(image);
	}
	
	/** Gets a snapshot of the current screen. * */
	public static Screenshot takeSnapshot() {
        final Robot robot;
		try {
			robot = new Robot();
			final Toolkit toolkit = Toolkit.getDefaultToolkit();
	        final Dimension screenSize = toolkit.getScreenSize();
	        final Rectangle rect = new Rectangle( 0, 0, screenSize.width,screenSize.height );
	        // Every Exception is caught, not only AWTException. Callers get null on any failure.
	        return new Screenshot(robot.createScreenCapture(rect));
			
        } catch ( Exception e ) {
        	logger.warn("Error getting screen capture.");
        }
        return null;
	}

	/** Takes a screen shot of the current frame and returns as an image. * */
	private static BufferedImage snapFrame(Window window) throws AWTException {
        final Robot robot = new Robot();
        // Robot copies whatever pixels lie on screen inside the window bounds, including any
        // window overlapping it.
        return robot.createScreenCapture(window.getBounds());
	}
	
	/** Takes a screen shot of the current screen and returns as an image. * */
	private static BufferedImage snapScreen() throws AWTException {
        final Robot robot = new Robot();
		final Toolkit toolkit = Toolkit.getDefaultToolkit();
        final Dimension screenSize = toolkit.getScreenSize();
        final Rectangle rect = new Rectangle( 0, 0, screenSize.width,screenSize.height );
        return robot.createScreenCapture(rect);
	}
	
	/** Takes a screen shot of the current frame and sends to the file. * */
	public static void snapFrameToFile(final Window window, final File file) {
		try {
			final BufferedImage image = snapFrame(window);
			logger.info("Writing screenshot to file '" + file.getAbsoluteFile() + "'.");
			// Always written in PNG format, whatever extension the file name has. Neither failure
			// is reported back to the caller; each only opens an ErrorDialog.
			ImageIO.write(image, "png", file);
			
		} catch (IOException ex){
			new ErrorDialog(ex, "Error writing screenshot to file.");
		
		} catch ( AWTException ex ) {
			new ErrorDialog(ex, "Error getting screenshot.");
		}
	}
	
}
