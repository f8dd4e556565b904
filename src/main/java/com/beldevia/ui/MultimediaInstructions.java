/*
 * Runs a sequence of instruction slides for the visual or auditory test in a modeless,
 * undecorated, full-screen dialog on a chosen monitor. Each slide is narrated by a localized audio
 * clip, plays a generated tone, or is shown for a fixed time. A public entry point first sets the
 * locale-dependent fonts and bundle, then builds a dialog that turns every event of one static
 * array into a 1024x768 card in a CardLayout named by its index. start() shows the card for the
 * current step and counts in stepPending each thing that must finish before moving on; clip stops,
 * timer ticks and microswitch presses call stepDone, which advances on the event thread once the
 * count reaches zero. Keys skip, pause, mute or step between narrated slides, and dispose() passes
 * the completion callback whether Esc ended the run.
 */
package com.beldevia.ui;

import com.beldevia.data.SystemPrefs;
import com.beldevia.reports.layout.AbstractReflowable;
import com.beldevia.reports.layout.Alignment;
import com.beldevia.reports.layout.AttributedStringBuilder;
import com.beldevia.reports.layout.LayoutUtils;
import com.beldevia.reports.layout.Reflowable;
import com.beldevia.reports.layout.ReflowableBox;
import com.beldevia.reports.layout.Text;
import com.beldevia.reports.tova.TovaStyle;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDException;
import com.beldevia.usbd.USBDThread;
import com.beldevia.util.RunnableWithAttachment;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.AttributedCharacterIterator;
import java.text.AttributedCharacterIterator.Attribute;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.Logger;

/**
 * All slides are built in the constructor, so the locale, the fonts and the centering offset back
 * must be set before it runs; the dialog disposes itself when the last step finishes or Esc is
 * pressed.
 */
public class MultimediaInstructions extends JDialog {
	private static final Logger logger = Logger.getLogger(MultimediaInstructions.class);
	/**
	 * Cards are added under the names "0", "1", ... so start() can show events[step] by
	 * Integer.toString(step).
	 */
	private final CardLayout cl = new CardLayout();
	private final JPanel mainPanel = new JPanel(cl);
	/**
	 * Monitor the dialog fills; fullScreen() switches it in and out of full-screen mode, and its
	 * bounds give the centering offset.
	 */
	private final GraphicsDevice device;
	/**
	 * Called once from dispose() with stopFlag, then set to null so a second dispose() does not
	 * call it again.
	 */
	private RunnableWithAttachment completion;
	/**
	 * May be null, in which case switch waits return at once and add no pending count.
	 */
	private final USBDThread usbdThread;
	/**
	 * Slides in show order; step indexes this array and names the matching card.
	 */
	private final MMEvent[] events;
	/**
	 * Reset to 0 by the constructor after the cards are named, and moved by stepDone, stepNext and
	 * stepPrev; going past events.length ends the dialog.
	 */
	private int step; // which instruction step we are on
	/**
	 * In the shown code every increment and decrement runs on the event thread, because stepDone
	 * posts its decrement there; start() resets the count to 0, so counts left over from the
	 * previous slide are dropped.
	 */
	private volatile int stepPending; // Count of outstanding events in the current step.
	// E.g., both audio and the user pressing the button might have to happen
	// before we can advance to the next step. So here have 2 pending events
	// (1 for each of those things). Once both are done (decrementing this
	// counter twice), then we can advance.
	private DataLine player;
	/**
	 * One-shot timer of a TimedEvent slide; start() stops it so a timer from a slide that was left
	 * cannot call stepDone.
	 */
	private Timer stepTimer;
	/**
	 * Set only by Esc; read by the USB poll thread (hence volatile) and by stepDone, which then
	 * disposes instead of advancing.
	 */
	private volatile boolean stopFlag = false;
	// Raised by each start(), so the switch poll of a slide that was left ends.
	private volatile int slideRun;


	/**
	 * Shared by all dialogs and changed by enableAudio, the S key and failed audio loads; when
	 * false, sound slides wait for Space or an arrow key instead of their narration.
	 */
	private static boolean audioEnabled;

	/**
	 * Sets the shared flag read by the next start() and by playPressToBegin; a clip already
	 * playing keeps playing.
	 */
	public static void enableAudio(boolean enable) {
		audioEnabled = enable;
	}

	/**
	 * Images are loaded once for the class from the media folder next to UI; Slide compares its
	 * background with bigLogo by identity to leave out the curve decoration.
	 */
	private static final ImageIcon bigLogo         	  = new ImageIcon(UI.class.getResource("media/BigLogo.png"));
	private static final ImageIcon microswitch     	  = new ImageIcon(UI.class.getResource("media/Microswitch.jpg"));
	private static final ImageIcon stationVisual      = new ImageIcon(UI.class.getResource("media/StationVisual.jpg"));
	private static final ImageIcon screen         	  = new ImageIcon(UI.class.getResource("media/Screen.jpg"));
	private static final ImageIcon curve          	  = new ImageIcon(UI.class.getResource("media/Curve.png"));
	private static final ImageIcon smallLogo      	  = new ImageIcon(UI.class.getResource("media/Logo.png"));
	static final ImageIcon greenArrow                 = new ImageIcon(UI.class.getResource("media/GreenArrow.png"));
	static final ImageIcon greenCheck                 = new ImageIcon(UI.class.getResource("media/GreenCheck.png"));
	static final ImageIcon redX                       = new ImageIcon(UI.class.getResource("media/RedX.png"));
	static final ImageIcon greenVisualTarget          = new ImageIcon(UI.class.getResource("media/GreenVisualTarget.png"));
	static final ImageIcon redVisualNontarget         = new ImageIcon(UI.class.getResource("media/RedVisualNontarget.png"));
	static final ImageIcon greenAuditoryTarget        = new ImageIcon(UI.class.getResource("media/GreenAuditoryTarget.png"));
	static final ImageIcon redAuditoryNontarget       = new ImageIcon(UI.class.getResource("media/RedAuditoryNontarget.png"));

	/**
	 * Foreground colors of the red and green text runs that html() produces.
	 */
	private static Color green = new Color(65, 173, 72);
	private static Color red = new Color(210, 35, 42);
	
	/**
	 * The header font labels the top and bottom bands, the keys font the key-help lines, and
	 * instructionFont all paragraph text; only instructionFont is replaced by setFontLocale.
	 */
	private static Font instructionHeaderFont;
	private static Font instructionKeysFont;
	private static Font instructionFont;

	/**
	 * Draws a white 100x90 box centered on (x, y) with a 20x20 black square in its upper half; for
	 * visualX 750 and visualY 180 the box spans 700-800 by 135-225 and the square 740-760 by
	 * 150-170.
	 */
	static void drawVisualTarget(Graphics g, int x, int y) {
		g.setColor(Color.WHITE);
		g.fillRect(x-50, y-45, 100, 90);
		g.setColor(Color.BLACK);
		g.fillRect(x-10, y-30, 20, 20);
	}

	/**
	 * Same box as drawVisualTarget, but the square sits below center, from y+10 to y+30, which is
	 * the only difference between the two drawings.
	 */
	static void drawVisualNontarget(Graphics g, int x, int y) {
		g.setColor(Color.WHITE);
		g.fillRect(x-50, y-45, 100, 90);
		g.setColor(Color.BLACK);
		g.fillRect(x-10, y+10, 20, 20);
	}

	/**
	 * Shared attribute maps used by text(), keyText() and html(); setFontLocale replaces the font
	 * in atts, greenAtts and redAtts in place, so slides built afterwards use the new font, while
	 * keysAtts keeps the one set here.
	 */
	private static Map<Attribute, Object> keysAtts = new HashMap<>();
	private static Map<Attribute, Object> atts = new HashMap<>();
	private static Map<Attribute, Object> greenAtts = new HashMap<>();
	private static Map<Attribute, Object> redAtts = new HashMap<>();
	
	private static final Locale HEBREW;
	/**
	 * Current locale for fonts, bundle lookups and sound paths; it starts as US, so a first
	 * request for US keeps the fonts loaded by this static block.
	 */
	public static Locale testLocale;
	static {
		// Loads the default condensed bold font from the system class path; any exception is
		// logged and a logical SansSerif font is used instead, from which the three sizes are
		// still derived.
		Font f;
		try {
			InputStream is = ClassLoader.getSystemResourceAsStream("OpenSans-CondBold.ttf");
			f = Font.createFont(Font.TRUETYPE_FONT, is);
		} catch (Exception e) {
			logger.error("Couldn't load instructions font!", e);
			f = new Font("SansSerif", Font.BOLD, 30);
		}
		// deriveFont keeps the style bold and sets point sizes 12, 14 and 28, so the size 30 of
		// the fallback font is not used.
		instructionHeaderFont = f.deriveFont(Font.BOLD, 12);
		instructionKeysFont = f.deriveFont(Font.BOLD, 14);
		instructionFont = f.deriveFont(Font.BOLD, 28);
		keysAtts.put(TextAttribute.FONT, instructionKeysFont);
		atts.put(TextAttribute.FONT, instructionFont);
		greenAtts.put(TextAttribute.FONT, instructionFont);
		greenAtts.put(TextAttribute.FOREGROUND, green);
		redAtts.put(TextAttribute.FONT, instructionFont);
		redAtts.put(TextAttribute.FOREGROUND, red);
		HEBREW = new Locale("he", "IL");
		testLocale = Locale.US;
	}

	/**
	 * Does nothing but record the locale when it equals the current testLocale, so repeated calls
	 * for one locale reuse the loaded font. Otherwise alignment resets to left, Korean and Hebrew
	 * get their own font files, Hebrew switches paragraphs to right alignment, and any other
	 * locale reloads the default font. Must run before slides are built, because text() reads atts
	 * and localized() reads testLocale at build time.
	 */
	private static void setFontLocale(Locale locale) {
		if (!locale.equals(testLocale)) {
			String fontFile = "OpenSans-CondBold.ttf";
			paraAlign = Alignment.LEFT;
			if (locale.equals(Locale.KOREA)) fontFile = "NanumGB-TOVA.ttf";
			else if (locale.equals(HEBREW)) {
				fontFile = "OpenSansHebrewCondensed-Bold.ttf";
				paraAlign = Alignment.RIGHT;
			}
			Font f;
			// try-with-resources closes the font stream whether or not createFont succeeds.
			try (InputStream is = ClassLoader.getSystemResourceAsStream(fontFile)) {
				f = Font.createFont(Font.TRUETYPE_FONT, is);
			} catch (Exception e) {
				logger.error("Couldn't load instructions font " + fontFile, e);
				f = new Font("SansSerif", Font.BOLD, 30);
			}
			instructionFont = f.deriveFont(Font.BOLD, 28);
			// Only the 28-point paragraph font changes; key-help and header text keep the fonts
			// set in the static block.
			atts.put(TextAttribute.FONT, instructionFont);
			greenAtts.put(TextAttribute.FONT, instructionFont);
			redAtts.put(TextAttribute.FONT, instructionFont);
		}
		// Recorded after loading, so the next call with the same locale skips the reload;
		// localized() and localizedSoundFile() follow this value.
		testLocale = locale;
	}

	/**
	 * Offset of the 1024x768 slide area inside the screen, shared by all slides; each constructor
	 * recomputes it from its device bounds before building slides, because Slide reads it for its
	 * border and again when painting.
	 */
	static private Point back = new Point();

	/**
	 * Values for SoundEvent's waitForSwitch argument; only ALWAYS_WAIT_FOR_SWITCH makes
	 * waitForSwitch() return true.
	 */
	private static final int NEVER_WAIT_FOR_SWITCH  = 0;
	private static final int ALWAYS_WAIT_FOR_SWITCH = 1;

	/**
	 * Header, footer and key-help texts are fixed English strings; they are not passed through
	 * localized().
	 */
	private static final String visualHeader        = "Visual Test Instructions";
	private static final String auditoryHeader      = "Auditory Test Instructions";

	private static final String pressEsc   			= "Press [Esc] to skip instructions";
	private static final String keyEsc              = "Press 'Esc' to skip instructions";
	private static final String keySpace   			= "Press 'Space' to pause";
	private static final String keyS                = "Press 'S' to turn sound on/off";
	private static final String keyArrows           = "Use arrow keys to go forward/backward";

	/**
	 * Tone streams shared by every ToneEvent that plays them, in every dialog; ToneEvent.getAudio
	 * rewinds them before each use.
	 */
	private static AudioInputStream target;
	private static AudioInputStream nontarget;
	static {
		// makeTone takes the frequency in cycles per millisecond and the length in milliseconds,
		// so these are 100 ms tones of about 392 Hz and 262 Hz.
		target = makeTone(0.391995, 100);
		nontarget = makeTone(0.261626, 100);
	}

	/**
	 * All of these are pixel values inside the 1024x768 slide area.
	 */
	private static final int firstSlideTop = 535; // Add some vertical space at top of first slide.
	private static final int textTop = 40; // Add some vertical space at top of slide text.
	private static final int textLeft = 210; // Distance from left border (pixels).
	private static final int textRight = 10; // Distance from right border (pixels).
	private static final int indent  =  40;
	/**
	 * paragraphTop is the top spacing of the first paragraph on white-background slides, and
	 * paragraphMargin the top spacing of each later paragraph on the same slide.
	 */
	private static final int paragraphTop = 120;
	private static final int paragraphMargin = 36; // margin above/below paragraphs (pix)
	/**
	 * Positions passed to paintIcons, measured from the slide's top-left corner because
	 * Slide.paint translates by back first.
	 */
	private static final int thumbX  = 290;
	private static final int thumbY  = 340;
	private static final int focusX  = 563;
	private static final int focusY  = 342;
	private static final int visualX = 750;
	private static final int visualY = 180;
	private static final int auditoryX = 830;
	private static final int auditoryTargetY = 185;
	private static final int auditoryNontargetY = 350;

	// The text of long paragraphs is aligned differently for right-to-left languages.
	static Alignment paraAlign = Alignment.LEFT;

	/**
	 * Builds a single-run iterator in the current paragraph font; the font is taken when this is
	 * called, so a later setFontLocale does not change slides already built.
	 */
	static AttributedCharacterIterator text(String str) {
		return (new AttributedString(str, atts)).getIterator();
	}

	/**
	 * Same as text() but in the 14-point key-help font.
	 */
	private static AttributedCharacterIterator keyText(String str) {
		return (new AttributedString(str, keysAtts)).getIterator();
	}

	/**
	 * Creates a text string with some green and/or red formatted text from special <span> tags.
	 * Currently, only "color:red" and "color:green" are supported in style attribute.
	 */
	static AttributedCharacterIterator html(String s) {
		// The tag is matched literally, up to and including the equals sign, so other spellings
		// are left in the text as plain characters.
		final String span = "<span style=";
		AttributedStringBuilder asb = new AttributedStringBuilder(atts);
		// i marks the next span opening and j the end of the text already consumed; text between j
		// and i is plain.
		int i = s.indexOf(span);
		int j = 0;
		// For "Hit <span style='color:green'>green</span> now": "Hit " is appended plain, style is
		// "'color:green'", "green" gets greenAtts, j moves past </span>, no further span is found,
		// and " now" is appended plain after the loop.
		while (i >= 0) {
			// A span at index 0 has no prefix; for adjacent spans i equals j and an empty string
			// is appended.
			if (i > 0) asb.append(s.substring(j, i)); // substring before <span>
			i += span.length();
			// Every span needs a closing > and a </span>; if either is missing, indexOf returns -1
			// and substring throws StringIndexOutOfBoundsException.
			j = s.indexOf(">", i);
			String style = s.substring(i, j);
			
			Map<Attribute,Object> color;
			// Red is tested first, so a style naming both colors comes out red; any other style
			// keeps the plain paragraph attributes.
			if (style.contains("color:red")) {
				color = redAtts;
			} else if (style.contains("color:green")) {
				color = greenAtts;
			} else {
				color = atts;
			}
			
			i = j + 1; // 1st char inside <span> tag
			j = s.indexOf("</span>", i);
			asb.append(s.substring(i, j), color);
			j += "</span>".length();  // next iteration will search for next <span> after </span>
			
			i = s.indexOf(span, j);
		}
		// Appends the text after the last span, or the whole string when it has no span; an empty
		// input appends nothing.
		if (j < s.length()) asb.append(s.substring(j));
		return asb.toAttributedString().getIterator();
	}

	/**
	 * Looks up the key in the "instructions" bundle for testLocale, with ResourceBundle's usual
	 * fallback to more general locales; any failure is logged and the key itself is returned, so
	 * the slide shows the raw key instead of failing.
	 */
	public static String localized(String key) {
		try {
			ResourceBundle bundle = ResourceBundle.getBundle("instructions", testLocale);
			return bundle.getString(key);
		} catch (Exception e) {
			logger.error("Can't load instructions key " + key + " for locale " + testLocale, e);
			return key;
		}
	}

	/**
	 * Fixed 1024x768 slide whose painting is offset by back, so it sits centered on screens larger
	 * than the slide; its border keeps the header, text and footer children inside that same area,
	 * and subclasses add pictures through paintIcons.
	 */
	static class Slide extends AbstractReflowable {
		private ImageIcon background;
		/**
		 * Curve overlay drawn over every background except bigLogo.
		 */
		private ImageIcon decor = curve;

		public Slide(ImageIcon background) {
			super(new BorderLayout());
			this.background = background;
			// Identity comparison with the shared icon, so only slides built from the bigLogo
			// constant lose the curve.
			if (background == bigLogo) decor = null;
			// The constructor's setTargetWidth(getWidth() - 300) relies on this size, giving a
			// text width of 724.
			setSize(1024, 768);
			setPreferredSize(getSize());
			// Insets equal back plus small margins: back (128, 128) on a 1280x1024 screen gives
			// top 153, left 138, bottom 138 and right 158.
			setBorder(BorderFactory.createEmptyBorder(back.y + 25, back.x + 10, back.y + 10, back.x + 30));
		}

		// Hook for subclasses to draw icons over the background; called from paint(...).
		public void paintIcons(Graphics2D g) {
		}

		/**
		 * Set target width on the north and center children, the components
		 * that hold our text.
		 */
		public void setTargetWidth(int width) {
			// Forwards the width to the header band and the text box only; the footer in SOUTH is
			// not reflowed.
			super.setTargetWidth(width);
			BorderLayout layout = (BorderLayout) getLayout();
			Component c = layout.getLayoutComponent(this, BorderLayout.NORTH);
			if (c instanceof Reflowable) ((Reflowable) c).setTargetWidth(width);
			c = layout.getLayoutComponent(this, BorderLayout.CENTER);
			if (c instanceof Reflowable) ((Reflowable) c).setTargetWidth(width);
		}

		/**
		 * Lays out the tree directly while holding the AWT tree lock, which validateTree requires.
		 */
		public void validate() {
			synchronized(getTreeLock()) {
				validateTree();
			}
		}

		/**
		 * Paints background, decoration and icons with the origin moved to back, then the child
		 * components, so text lies above the pictures.
		 */
		public void paint(Graphics g) {
			// If background image is null, fill with white instead.
			if (background != null) {
				background.paintIcon(this, g, back.x, back.y);
			} else {
				g.setColor(Color.WHITE);
				g.fillRect(back.x, back.y, 1024, 768);				
			}
			// Works on a copy so the translation and hints do not leak into the caller's Graphics;
			// the copy is disposed at the end.
			Graphics2D g2d = (Graphics2D) g.create();
			AffineTransform o = g2d.getTransform();
			g2d.translate(back.x, back.y);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			if (decor != null) decor.paintIcon(this, g2d, 0, 0);

			paintIcons(g2d);

			// The translation is undone before the children paint because their positions already
			// include back through the border; the antialiasing hints stay on for their text.
			g2d.setTransform(o);

			super.paint(g2d);
			g2d.dispose();
		}
	}

	/**
	 * One slide of a sequence and what must finish before it advances: start() checks getSound(),
	 * then getAudio(), then getDurationMS(), and checks waitForSwitch() separately; the defaults
	 * below mean none of them.
	 */
	private static class MMEvent {
		protected final ImageIcon background;

		/**
		 * MMEvent constructor.
		 * In the general case (events with complex graphics) the single argument is
		 * an ImageIcon picture of the background.  In the simple case (white background),
		 * the argument is null.
		 * @param background
		 */
		public MMEvent(ImageIcon background) {
			this.background = background;
		}

		/**
		 * Called for every event by the constructor: makeSlide gives the drawing, addHeaders the
		 * top and bottom bands, and addContent fills a reflowable box placed in the center.
		 */
		public Component getSlide() {
			Slide slide = makeSlide(background);
			addHeaders(slide);
			ReflowableBox b = new ReflowableBox();
			addContent(b);
			slide.add(b, BorderLayout.CENTER);
			return slide;
		}
		
		// The header band at top and bottom of the instructions slide differs for the
		// visual and auditory sections.
		public static void addHeaders(Container slide, boolean visual) {
			// The top band is pushed right by leading glue (logo, 20-pixel gap, section title) and
			// the bottom band is held left by trailing glue; it is static so each anonymous event
			// can call it from its one-argument override with its section flag.
			Box b = Box.createHorizontalBox();
			JLabel header = new JLabel(visual ? visualHeader : auditoryHeader);
			header.setFont(instructionHeaderFont);
			header.setForeground(TovaStyle.TOVA_BLUE);
			header.setBackground(Color.WHITE);
			b.add(Box.createHorizontalGlue());
			b.add(new JLabel(smallLogo));
			b.add(Box.createHorizontalStrut(20));
			b.add(header);
			slide.add(b, BorderLayout.NORTH);
			
			b = Box.createHorizontalBox();
			JLabel footer = new JLabel(pressEsc);
			footer.setFont(instructionHeaderFont);
			footer.setForeground(Color.WHITE);
			footer.setBackground(TovaStyle.TOVA_BLUE);
			b.add(footer);
			b.add(Box.createHorizontalGlue());
			slide.add(b, BorderLayout.SOUTH);
		}

		/**
		 * Events that draw pictures override this to return an anonymous Slide with paintIcons.
		 */
		protected Slide makeSlide(ImageIcon background) {
			return new Slide(background);
		}
		
		// Default: no headers.
		protected void addHeaders(Container c) {}

		// Subclasses override this to set content.
		protected void addContent(Container b) {}

		/**
		 * With these defaults start() plays nothing and arms no timer or switch wait.
		 */
		public URL getSound() { return null; }
		public AudioInputStream getAudio() { return null; }
		public int getDurationMS() { return 0; }
		public boolean waitForSwitch() { return false; }
	}

	/**
	 * Builds media/<name> for English and media/<language tag>/<name> otherwise; only the language
	 * is compared, so en-GB also uses the top folder, while ko-KR gives media/ko-KR/<name>. A
	 * missing resource throws IllegalArgumentException naming the path.
	 */
	private static URL localizedSoundFile(String instructions) {
		StringBuilder path = new StringBuilder("media/");
		if (!testLocale.getLanguage().equals(Locale.US.getLanguage())) 
			path.append(testLocale.toLanguageTag()).append("/");
		path.append(instructions);
		URL sound = UI.class.getResource(path.toString());
		if (sound == null) throw new IllegalArgumentException(path + " not found");
		return sound;
	}

	/**
	 * Narrated slide; its file is resolved on each getSound() call, so it follows the locale
	 * current at play time.
	 */
	static class SoundEvent extends MMEvent {
		private final String sound;
		private final int waitForSwitch;

		public SoundEvent(ImageIcon background, String instructions, int waitForSwitch) {
			super(background);
			sound = instructions;
			this.waitForSwitch = waitForSwitch;
		}

		public SoundEvent(ImageIcon background, String instructions) {
			this(background, instructions, NEVER_WAIT_FOR_SWITCH);
		}

		public URL getSound() {
			return localizedSoundFile(sound);
		}

		/**
		 * Any value other than ALWAYS_WAIT_FOR_SWITCH counts as not waiting.
		 */
		public boolean waitForSwitch() {
			if (waitForSwitch == ALWAYS_WAIT_FOR_SWITCH) return true;
			else return false;
		}
	}

	/**
	 * Silent slide shown for a fixed time; start() arms a one-shot Swing timer with this duration.
	 */
	static class TimedEvent extends MMEvent {
		private final int ms;

		public TimedEvent(ImageIcon background, int time) {
			super(background);
			ms = time;
		}

		@Override
		public int getDurationMS() {
			return ms;
		}
	}

	/**
	 * Builds an in-memory signed 8-bit mono tone at 8000 samples per second: sampleRate counts
	 * samples per millisecond, so buf holds 8 * time samples (800 for 100 ms), and frequency is in
	 * cycles per millisecond.
	 */
	private static AudioInputStream makeTone(double frequency, int time) {
		int sampleRate = 8;
		byte[] buf = new byte[sampleRate * time];
		for (int i=0; i<buf.length; i++) {
			// Each sample is sin(2 pi f i / 8) scaled to between -127 and 127.
			buf[i] = (byte) (Math.sin(i * Math.PI * 2 * frequency / sampleRate) * 127);
		}
		AudioFormat format = new AudioFormat(sampleRate * 1000, 8, 1, true, false);
		// The backing ByteArrayInputStream can be rewound, which ToneEvent.getAudio relies on to
		// replay the same stream.
		return new AudioInputStream(new ByteArrayInputStream(buf), format, buf.length);
	}

	/**
	 * Slide that plays a generated tone; start() plays it whether or not narration is on, because
	 * its branch does not test audioEnabled.
	 */
	static class ToneEvent extends MMEvent {

		private final AudioInputStream tone;

		public ToneEvent(ImageIcon background, AudioInputStream tone) {
			super(background);
			this.tone = tone;
		}

		public AudioInputStream getAudio() {
			try {
				// Rewinds the shared stream, since an earlier slide or dialog may have read it to
				// the end.
				tone.reset();
			} catch (IOException e) {
				// play from the current position if the stream can't be rewound
			}
			return tone;
		}
	}

	/**
	 * Visual introduction in show order: welcome, button checks, the two squares, a flash
	 * animation made of TimedEvents, the press and ignore rules, then advice and review slides.
	 */
	private static final MMEvent[] visualIntroductoryEvents = {
		new SoundEvent(bigLogo, "02-WelcomeVisual.spx") {
			// firstSlideTop pushes the welcome text below the large logo; the four key-help lines
			// use the smaller keys font.
			public void addContent(Container b) {
				b.add(Box.createVerticalStrut(firstSlideTop));
				b.add(new Text(text(localized("WelcomeVisual")),Alignment.CENTER));
				b.add(Box.createVerticalStrut(28));
				b.add(new Text(keyText(keyEsc),Alignment.CENTER));
				b.add(new Text(keyText(keySpace),Alignment.CENTER));
				b.add(new Text(keyText(keyS),Alignment.CENTER));
				b.add(new Text(keyText(keyArrows),Alignment.CENTER));
			}
		},
		//  microswitch check, user clicks button
		new SoundEvent(microswitch, "04-HoldButton.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("HoldButton")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},
		new SoundEvent(microswitch, "05-HearClick.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("HearClick")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},
		new SoundEvent(microswitch, "06-PressToContinue.spx", ALWAYS_WAIT_FOR_SWITCH) {
			// The one switch slide of this array: stepNext ignores arrows and Space here, and with
			// a USB thread the slide waits for both the narration and a press, e.g. pending 2
			// drops to 1 when the clip ends and to 0 on the press.
			protected Slide makeSlide(ImageIcon background) {
				return new Slide(background) {
					public void paintIcons(Graphics2D g) {
						greenArrow.paintIcon(this, g, thumbX, thumbY);
					}
				};
			}
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("PressToContinue")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},

		//station visual
		new SoundEvent(stationVisual, "07-MeasuresAttention.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("MeasuresAttention")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},

		//  both squares
		new SoundEvent(screen, "08-TwoSquares.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("TwoSquares")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},

		//target square, green #41AD48
		new SoundEvent(screen, "10-SquareTarget.spx") {
			protected Slide makeSlide(ImageIcon background) {
				return new Slide(background) {
					public void paintIcons(Graphics2D g) {
						drawVisualTarget(g, visualX, visualY);
					}
				};
			}
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(html(localized("SquareTarget")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},
		// nontarget Square, red #D2232A
		new SoundEvent(screen, "11-SquareNontarget.spx") {
			protected Slide makeSlide(ImageIcon background) {
				return new Slide(background) {
					public void paintIcons(Graphics2D g) {
						drawVisualNontarget(g, visualX, visualY);
					}
				};
			}
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(html(localized("SquareNontarget")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},

		new SoundEvent(screen, "14-SquaresFlash.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("SquaresFlash")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},

		// timing of continuous visual test, 1st pause
		new TimedEvent(screen, 100) {
			// Animation of the test pace: each 100 ms slide flashes a square at the focus point
			// and the following silent slide fills the rest of a 2000 ms cycle (100 + 1900), the
			// last gap being 1700; stepNext skips the whole run up to the next SoundEvent.
			protected Slide makeSlide(ImageIcon background) {
				return new Slide(background) {
					public void paintIcons(Graphics2D g) {
						drawVisualTarget(g, focusX, focusY);
					}
				};
			}
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("SquaresFlash")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},
		new TimedEvent(screen, 1900) {
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("SquaresFlash")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},

		// timing of visual test, 2nd pause
		new TimedEvent(screen, 100) {
			// The second and third flashes show the nontarget square.
			protected Slide makeSlide(ImageIcon background) {
				return new Slide(background) {
					public void paintIcons(Graphics2D g) {
						drawVisualNontarget(g, focusX, focusY);
					}
				};
			}
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("SquaresFlash")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},
		new TimedEvent(screen, 1900) {
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("SquaresFlash")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},

		// timing of visual test, 3rd pause
		new TimedEvent(screen, 100) {
			protected Slide makeSlide(ImageIcon background) {
				return new Slide(background) {
					public void paintIcons(Graphics2D g) {
						drawVisualNontarget(g, focusX, focusY);
					}
				};
			}
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("SquaresFlash")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},
		new TimedEvent(screen, 1700) {
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("SquaresFlash")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},

		new SoundEvent(microswitch, "16-PressVisualTarget.spx") {
			// Icons are painted with their top-left corner at (visualX, visualY), whereas
			// drawVisualTarget centers its box on that point.
			protected Slide makeSlide(ImageIcon background) {
				return new Slide(background) {
					public void paintIcons(Graphics2D g) {
						greenVisualTarget.paintIcon(this, g, visualX, visualY);
					}
				};
			}
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(html(localized("PressVisualTarget")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},

		new SoundEvent(microswitch, "17-IgnoreVisualNontarget.spx") {
			protected Slide makeSlide(ImageIcon background) {
				return new Slide(background) {
					public void paintIcons(Graphics2D g) {
						redVisualNontarget.paintIcon(this, g, visualX, visualY);
					}
				};
			}
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(html(localized("IgnoreVisualNontarget")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},

		new SoundEvent(microswitch, "20-PressVisualTarget2.spx") {
			protected Slide makeSlide(ImageIcon background) {
				return new Slide(background) {
					public void paintIcons(Graphics2D g) {
						greenVisualTarget.paintIcon(this, g, visualX, visualY);
					}
				};
			}
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(html(localized("PressVisualTarget2")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},

		new SoundEvent(null, "22-DontGuessVisual.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				// White-background slides start their text lower, at paragraphTop instead of
				// textTop.
				b.add(new Text(text(localized("DontGuessVisual")),MultimediaInstructions.paraAlign, paragraphTop, textLeft, textRight));
			}
		},

		new SoundEvent(null, "24-Balance.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				// Each slide repeats the earlier paragraphs and adds one, so the text builds up as
				// the narration goes on.
				b.add(new Text(text(localized("DontGuessVisual")),MultimediaInstructions.paraAlign, paragraphTop, textLeft, textRight));
				b.add(new Text(text(localized("Balance")),MultimediaInstructions.paraAlign, paragraphMargin, textLeft, textRight));
			}
		},

		new SoundEvent(null, "25-MistakesOK.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("DontGuessVisual")),MultimediaInstructions.paraAlign, paragraphTop, textLeft, textRight));
				b.add(new Text(text(localized("Balance")),MultimediaInstructions.paraAlign, paragraphMargin, textLeft, textRight));
				b.add(new Text(text(localized("MistakesOK")),MultimediaInstructions.paraAlign, paragraphMargin, textLeft, textRight));
			}
		},

		new SoundEvent(null, "26-Review.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("Review")),MultimediaInstructions.paraAlign, paragraphTop, textLeft, textRight));
			}
		},

		new SoundEvent(null, "27-ReviewPressVisual.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("Review")),MultimediaInstructions.paraAlign, paragraphTop, textLeft, textRight));
				// Review items use left 250 and right 50, 40 pixels further in on each side than
				// textLeft and textRight.
				b.add(new Text(text(localized("ReviewPressVisual")),MultimediaInstructions.paraAlign, paragraphMargin, 250, 50));
			}
		},

		new SoundEvent(null, "29-ReviewPressOnce.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("Review")),MultimediaInstructions.paraAlign, paragraphTop, textLeft, textRight));
				b.add(new Text(text(localized("ReviewPressVisual")),MultimediaInstructions.paraAlign, paragraphMargin, 250, 50));
				b.add(new Text(text(localized("ReviewPressOnce")),MultimediaInstructions.paraAlign, paragraphMargin, 250, 50));
			}
		},

		new SoundEvent(null, "30-ReviewBalanceVisual.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("Review")),MultimediaInstructions.paraAlign, paragraphTop, textLeft, textRight));
				b.add(new Text(text(localized("ReviewPressVisual")),MultimediaInstructions.paraAlign, paragraphMargin, 250, 50));
				b.add(new Text(text(localized("ReviewPressOnce")),MultimediaInstructions.paraAlign, paragraphMargin, 250, 50));
				b.add(new Text(text(localized("ReviewBalanceVisual")),MultimediaInstructions.paraAlign, paragraphMargin, 250, 50));
			}
		},
	};

	/**
	 * Practice and test arrays have no switch waits or animations, so each slide ends with its
	 * narration, or with a key press when sound is off.
	 */
	private static final MMEvent[] visualPracticeEvents = {
		new SoundEvent(null, "32-Practice.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("Practice")),MultimediaInstructions.paraAlign, paragraphTop, textLeft, textRight));
			}
		},

		new SoundEvent(null, "33-PracticeCountdownVisual.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("Practice")),MultimediaInstructions.paraAlign, paragraphTop, textLeft, textRight));
				b.add(new Text(text(localized("PracticeCountdownVisual")),MultimediaInstructions.paraAlign, paragraphMargin, textLeft, textRight));
			}
		},

		new SoundEvent(null, "35-PracticeBalance.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("Practice")),MultimediaInstructions.paraAlign, paragraphTop, textLeft, textRight));
				b.add(new Text(text(localized("PracticeCountdownVisual")),MultimediaInstructions.paraAlign, paragraphMargin, textLeft, textRight));
				b.add(new Text(text(localized("PracticeBalance")),MultimediaInstructions.paraAlign, paragraphMargin, textLeft, textRight));
			}
		},
	};

	private static final MMEvent[] visualTestEvents = {
		new SoundEvent(null, "36-Test.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("Test")),MultimediaInstructions.paraAlign, paragraphTop, textLeft, textRight));
			}
		},
		
		new SoundEvent(null, "37-TestTiredVisual.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("Test")),MultimediaInstructions.paraAlign, paragraphTop, textLeft, textRight));
				b.add(new Text(text(localized("TestTiredVisual")),MultimediaInstructions.paraAlign, paragraphMargin, textLeft, textRight));
			}
		},
		new SoundEvent(null, "39-TestBalanceVisual.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, true);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("Test")),MultimediaInstructions.paraAlign, paragraphTop, textLeft, textRight));
				b.add(new Text(text(localized("TestTiredVisual")),MultimediaInstructions.paraAlign, paragraphMargin, textLeft, textRight));
				b.add(new Text(text(localized("TestBalanceVisual")),MultimediaInstructions.paraAlign, paragraphMargin, textLeft, textRight));
			}
		},
	};

	/**
	 * Auditory introduction, built like the visual one but with auditory headers and ToneEvents
	 * where the visual one has drawn squares.
	 */
	private static final MMEvent[] auditoryIntroductoryEvents = {
		new SoundEvent(bigLogo, "03-WelcomeAuditory.spx") {
			public void addContent(Container b) {
				b.add(Box.createVerticalStrut(firstSlideTop));
				b.add(new Text(text(localized("WelcomeAuditory")),Alignment.CENTER));
				b.add(Box.createVerticalStrut(28));
				b.add(new Text(keyText(keyEsc),Alignment.CENTER));
				b.add(new Text(keyText(keySpace),Alignment.CENTER));
				b.add(new Text(keyText(keyS),Alignment.CENTER));
				b.add(new Text(keyText(keyArrows),Alignment.CENTER));
			}
		},
		new SoundEvent(microswitch, "04-HoldButton.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("HoldButton")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},
		new SoundEvent(microswitch, "05-HearClick.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("HearClick")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},
		new SoundEvent(microswitch, "06-PressToContinue.spx", ALWAYS_WAIT_FOR_SWITCH) {
			protected Slide makeSlide(ImageIcon background) {
				return new Slide(background) {
					public void paintIcons(Graphics2D g) {
						greenArrow.paintIcon(this, g, thumbX, thumbY);
					}
				};
			}
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("PressToContinue")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},

		new SoundEvent(stationVisual, "07-MeasuresAttention.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("MeasuresAttention")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},

		//two tones
		new SoundEvent(screen, "09-TwoTones.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("TwoTones")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},

		//target tone
		new SoundEvent(screen, "12-ToneTarget.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("ToneTarget")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},
		// the target tone
		new ToneEvent(screen, target) {
			// Plays the target tone right after its narration, with the same text on screen.
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("ToneTarget")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},

		// nontarget
		new SoundEvent(screen, "13-ToneNontarget.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("ToneNontarget")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},

		// the nontarget tone
		new ToneEvent(screen, nontarget) {
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("ToneNontarget")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},

		// Both tones
		new SoundEvent(screen, "15-TonesPlay.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("TonesPlay")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},

		// timing of continuous auditory test, 1st pause
		new ToneEvent(screen, target) {
			// Tone pacing mirrors the visual flashes: each tone slide ends when its clip stops,
			// followed by a 1900 ms silent slide, the last gap being 1700 ms.
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("TonesPlay")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},
		new TimedEvent(screen, 1900) {
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("TonesPlay")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},

		// timing of auditory test, 2nd pause
		new ToneEvent(screen, nontarget) {
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("TonesPlay")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},
		new TimedEvent(screen, 1900) {
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("TonesPlay")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},

		// timing of auditory test, 3rd pause
		new ToneEvent(screen, nontarget) {
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("TonesPlay")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},
		new TimedEvent(screen, 1700) {
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("TonesPlay")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},

		// press on auditory target image
		new SoundEvent(microswitch, "18-PressAuditoryTarget.spx") {
			// Auditory icons share auditoryX, with the target at y 185 and the nontarget lower at
			// y 350.
			protected Slide makeSlide(ImageIcon background) {
				return new Slide(background) {
					public void paintIcons(Graphics2D g) {
						greenAuditoryTarget.paintIcon(this, g, auditoryX, auditoryTargetY);
					}
				};
			}
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(html(localized("PressAuditoryTarget")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},
		// ignore auditory nontarget
		new SoundEvent(microswitch, "19-IgnoreAuditoryNontarget.spx") {
			protected Slide makeSlide(ImageIcon background) {
				return new Slide(background) {
					public void paintIcons(Graphics2D g) {
						redAuditoryNontarget.paintIcon(this, g, auditoryX, auditoryNontargetY);
					}
				};
			}
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(html(localized("IgnoreAuditoryNontarget")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},

		new SoundEvent(microswitch, "21-PressAuditoryTarget2.spx") {
			protected Slide makeSlide(ImageIcon background) {
				return new Slide(background) {
					public void paintIcons(Graphics2D g) {
						greenAuditoryTarget.paintIcon(this, g, auditoryX, auditoryTargetY);
					}
				};
			}
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(html(localized("PressAuditoryTarget2")),MultimediaInstructions.paraAlign, textTop, textLeft, textRight));
			}
		},

		new SoundEvent(null, "23-DontGuessAuditory.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("DontGuessAuditory")),MultimediaInstructions.paraAlign, paragraphTop, textLeft, textRight));
			}
		},

		new SoundEvent(null, "24-Balance.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("DontGuessAuditory")),MultimediaInstructions.paraAlign, paragraphTop, textLeft, textRight));
				b.add(new Text(text(localized("Balance")),MultimediaInstructions.paraAlign, paragraphMargin, textLeft, textRight));
			}
		},

		new SoundEvent(null, "25-MistakesOK.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("DontGuessAuditory")),MultimediaInstructions.paraAlign, paragraphTop, textLeft, textRight));
				b.add(new Text(text(localized("Balance")),MultimediaInstructions.paraAlign, paragraphMargin, textLeft, textRight));
				b.add(new Text(text(localized("MistakesOK")),MultimediaInstructions.paraAlign, paragraphMargin, textLeft, textRight));
			}
		},

		new SoundEvent(null, "26-Review.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("Review")),MultimediaInstructions.paraAlign, paragraphTop, textLeft, textRight));
			}
		},

		new SoundEvent(null, "28-ReviewPressAuditory.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("Review")),MultimediaInstructions.paraAlign, paragraphTop, textLeft, textRight));
				b.add(new Text(text(localized("ReviewPressAuditory")),MultimediaInstructions.paraAlign, paragraphMargin, 250, 50));
			}
		},

		new SoundEvent(null, "29-ReviewPressOnce.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("Review")),MultimediaInstructions.paraAlign, paragraphTop, textLeft, textRight));
				b.add(new Text(text(localized("ReviewPressAuditory")),MultimediaInstructions.paraAlign, paragraphMargin, 250, 50));
				b.add(new Text(text(localized("ReviewPressOnce")),MultimediaInstructions.paraAlign, paragraphMargin, 250, 50));
			}
		},

		new SoundEvent(null, "31-ReviewBalanceAuditory.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("Review")),MultimediaInstructions.paraAlign, paragraphTop, textLeft, textRight));
				b.add(new Text(text(localized("ReviewPressAuditory")),MultimediaInstructions.paraAlign, paragraphMargin, 250, 50));
				b.add(new Text(text(localized("ReviewPressOnce")),MultimediaInstructions.paraAlign, paragraphMargin, 250, 50));
				b.add(new Text(text(localized("ReviewBalanceAuditory")),MultimediaInstructions.paraAlign, paragraphMargin, 250, 50));
			}
		},

	};

	private static final MMEvent[] auditoryPracticeEvents = {
		new SoundEvent(null, "32-Practice.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("Practice")),MultimediaInstructions.paraAlign, paragraphTop, textLeft, textRight));
			}
		},

		new SoundEvent(null, "34-PracticeCountdownAuditory.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("Practice")),MultimediaInstructions.paraAlign, paragraphTop, textLeft, textRight));
				b.add(new Text(text(localized("PracticeCountdownAuditory")),MultimediaInstructions.paraAlign, paragraphMargin, textLeft, textRight));
			}
		},

		new SoundEvent(null, "35-PracticeBalance.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("Practice")),MultimediaInstructions.paraAlign, paragraphTop, textLeft, textRight));
				b.add(new Text(text(localized("PracticeCountdownAuditory")),MultimediaInstructions.paraAlign, paragraphMargin, textLeft, textRight));
				b.add(new Text(text(localized("PracticeBalance")),MultimediaInstructions.paraAlign, paragraphMargin, textLeft, textRight));
			}
		},
	};

	private static final MMEvent[] auditoryTestEvents = {
		new SoundEvent(null, "36-Test.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("Test")),MultimediaInstructions.paraAlign, paragraphTop, textLeft, textRight));
			}
		},

		new SoundEvent(null, "38-TestTiredAuditory.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("Test")),MultimediaInstructions.paraAlign, paragraphTop, textLeft, textRight));
				b.add(new Text(text(localized("TestTiredAuditory")),MultimediaInstructions.paraAlign, paragraphMargin, textLeft, textRight));
			}
		},
		new SoundEvent(null, "40-TestBalanceAuditory.spx") {
			public void addHeaders(Container c) {
				addHeaders(c, false);
			}
			public void addContent(Container b) {
				b.add(new Text(text(localized("Test")),MultimediaInstructions.paraAlign, paragraphTop, textLeft, textRight));
				b.add(new Text(text(localized("TestTiredAuditory")),MultimediaInstructions.paraAlign, paragraphMargin, textLeft, textRight));
				b.add(new Text(text(localized("TestBalanceAuditory")),MultimediaInstructions.paraAlign, paragraphMargin, textLeft, textRight));
			}
		},
	};


	private static final boolean debug = false;

	/**
	 * Return the device chosen in the system preferences to display the
	 * multimedia instructions.
	 */
	private static GraphicsDevice getOutputDevice() {
		// Only the upper bound is adjusted: a preference of 3 with two screens selects index 1.
		GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		int selectedScreen = SystemPrefs.get().getInstructionsScreen();

		// We leave this flexible: if the technician sets the index of the monitor
		// extremely high, we just select the highest available one
		if (selectedScreen > screens.length-1) {
			selectedScreen =screens.length-1; 
		}

		return screens[selectedScreen];
	}

	/**
	 * Display the introductory multimedia instructions (TOVA Visual or TOVA Auditory).
	 * 
	 * @param completion	run when the instructions end
	 * @param visual		if the introduction is for the visual (true) or auditory test (false)
	 */
	public static void introduction(RunnableWithAttachment completion, boolean visual, Locale locale, USBDThread usbd) {
		// setFontLocale must run first because the constructor builds every slide's text and reads
		// the bundle for the new locale; the dialog shows itself, and the caller learns of its end
		// only through completion.
		setFontLocale(locale);
		new MultimediaInstructions(getOutputDevice(), visual ? visualIntroductoryEvents : auditoryIntroductoryEvents,
				completion, usbd);
	}

	/**
	 * Same flow as introduction, with the practice slides.
	 */
	public static void beforePractice(RunnableWithAttachment completion, boolean visual, Locale locale, USBDThread usbd) {
		setFontLocale(locale);
		new MultimediaInstructions(getOutputDevice(), visual ? visualPracticeEvents : auditoryPracticeEvents,
				completion, usbd);
	}

	/**
	 * Same flow, with the slides shown after practice.
	 */
	public static void afterPractice(RunnableWithAttachment completion, boolean visual, Locale locale, USBDThread usbd) {
		setFontLocale(locale);
		new MultimediaInstructions(getOutputDevice(), visual ? visualTestEvents : auditoryTestEvents, completion, usbd);
	}

	/**
	 * loadAudio leaves full-screen mode while its error dialog is up and returns to it afterwards.
	 */
	private void fullScreen(boolean flag) {
		device.setFullScreenWindow(flag ? this : null);
	}

	/**
	 * Builds and shows the whole sequence; the caller keeps no reference, and the dialog lives
	 * until dispose().
	 */
	private MultimediaInstructions(GraphicsDevice device, MMEvent[] events, RunnableWithAttachment completion, USBDThread usbdThread) {
		// null owner and MODELESS, created on the chosen device's configuration.
		super(null, "", Dialog.ModalityType.MODELESS, device.getDefaultConfiguration());
		this.device = device;
		this.events = events;
		this.completion = completion;
		this.usbdThread = usbdThread;
		// setUndecorated must come before the window becomes displayable, which fullScreen(true)
		// below causes.
		setUndecorated(true);

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		fullScreen(true);

		Rectangle bounds = device.getDefaultConfiguration().getBounds();
		logger.debug("Secondary monitor bounds: " + bounds);
		setLocation(bounds.getLocation());

		// Centers the slide area: on 1920x1080, back becomes (448, 156). Must be set before
		// getSlide below, because each Slide's border reads it.
		back.x = (bounds.width - 1024)/2;
		back.y = (bounds.height - 768)/2;
		add(mainPanel);

		// Add screens
		step = 0;
        FontRenderContext context = new FontRenderContext(null, true, true); // anti-alias, fractional metrics
		for (MMEvent m : events) {
			Component slide = m.getSlide();
            LayoutUtils.setFontRenderContext(context, slide);  // must propagate context to widgets that use fonts, even if not in window
			// 1024 - 300 = 724 pixels of text width for every slide.
			if (slide instanceof Reflowable) ((Reflowable) slide).setTargetWidth(slide.getWidth() - 300);
			// Card names equal array indexes; step is set back to 0 afterwards because this loop
			// advanced it.
			mainPanel.add(slide, Integer.toString(step++));
		}
		cl.first(mainPanel);
		step = 0;

		// Set up navigation and escape keys.
		InputMap imap = mainPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		// WHEN_IN_FOCUSED_WINDOW lets the keys work whichever child has focus.
		ActionMap amap = mainPanel.getActionMap();

		// Esc to cancel complete instructions.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),"cancel");
		amap.put("cancel", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				cancelInstructions();
			}
		});

		// "S" or "s" toggles the audio.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_S,0),"sound");
		// Pauses playback when turning sound off and resumes or loads the current clip when
		// turning it on, stores the old flag as the quiet preference, then flips the flag; if
		// pause throws, the flag is forced to true so the toggle still ends with sound off.
		amap.put("sound", new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				try {
					pause(audioEnabled);
				} catch (Exception e) {
					logger.error(e.getMessage());
					audioEnabled = true;
				}
				SystemPrefs.get().setQuiet(audioEnabled);
				SystemPrefs.get().flush();
				audioEnabled = !audioEnabled;
			}
		});

		// Space pauses/resumes audio, or steps ahead when audio is off.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,0),"pause");
		// With sound on, Space toggles the paused state; with sound off, it acts like the right
		// arrow.
		amap.put("pause", new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				if (audioEnabled) pause(!paused);
				else stepNext();
			}
		});

		// Right arrow to step forward during audio/pause.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,0),"next");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN,0),"next");
		amap.put("next", new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				stepNext();
			}
		});

		// Left arrow to step backwards / replay during audio/pause.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,0),"prev");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP,0),"prev");
		amap.put("prev", new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				stepPrev();
			}
		});

		setVisible(true);

		// Begin playing instructions only after the window has been displayed.
		SwingUtilities.invokeLater(new Runnable() {
			@Override public void run() {
				// The second setVisible and the nested invokeLater defer start() by two passes of
				// the event queue, behind the events from showing the window.
				setVisible(true);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						repaint();
						start();
					}
				});
			}
		});
	}

	/**
	 * Returns an opened Clip for a resource file, or null after showing an error; the file stream
	 * is closed once open() has read the data into the clip.
	 */
	private DataLine loadAudio(URL soundFile) {
		try {
			AudioInputStream in = AudioSystem.getAudioInputStream(soundFile);
			try {
				return loadAudio(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Leaves full-screen mode while the error dialog is up, then returns to it.
			fullScreen(false);
			new ErrorDialog(this, e, "Can't open audio file. Your audio system is not available. " +
					"Make sure your speakers are plugged in and the audio volume up.", true);
			fullScreen(true);
			return null;
		}
	}

	/**
	 * Converts to signed PCM and opens a Clip holding the whole sound, so every STOP of this clip
	 * calls stepDone; null tells callers to turn audio off.
	 */
	private DataLine loadAudio(AudioInputStream audioData) {
		Clip line;
		try {
			AudioInputStream audio = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, audioData);
			DataLine.Info info = new DataLine.Info(Clip.class, audio.getFormat());
			line = (Clip) AudioSystem.getLine(info);
			line.open(audio);
		} catch (Exception e) {
			fullScreen(false);
			new ErrorDialog(this, e,
					"Your audio system is not available. " +
							"Make sure your speakers are plugged in and the audio volume up.",
					true
					);
			fullScreen(true);
			return null;
		}
		// Attached only after open succeeded, so a failed load leaves no listener behind.
		line.addLineListener(stopListener);
		return line;
	}

	/**
	 * STOP fires both when a clip ends and when stop() is called, so pause() and waitMicroswitch
	 * depend on this listener for their stepDone, and abortSound removes it before closing.
	 */
	private final LineListener stopListener = new LineListener() {
		public void update(LineEvent event) {
			if (event.getType() == LineEvent.Type.STOP) {
				stepDone();
			}
		}
	};


	/**
	 * Adds one pending count and releases it on the USB thread once the button press count leaves
	 * 0. If Esc was pressed, it releases it when stopFlag is set instead. If the slide is left
	 * first, the poll ends without releasing it.
	 */
	private void waitMicroswitch() {
		if (usbdThread == null) {
			// No device to wait on, so don't add a pending event for the switch.
			return;
		}
		// Counted here, on the event thread, before the poll is queued, so the step cannot end
		// before the press arrives.
		stepPending();
		// Captured so the poll stops only its own slide's clip, and releases its count only while
		// that slide is still current.
		final DataLine slidePlayer = player;
		final int run = slideRun;
		usbdThread.queue(new USBDCommand() {
			@Override
			public void run(USBD device) throws USBDException, IOException {
				try {
					// Resets the counter so a press made before this slide does not end the wait
					// at once.
					USBDCommands.resetButtonPressCount.run(device);
					do {
						USBD.pause();
					} while (USBDCommands.getButtonPressCount.run(device) == 0 && !stopFlag
							&& run == slideRun);
				} finally {
					// Stopping the clip fires STOP, which releases the narration's count as well,
					// so a press during narration ends the slide: pending 2 becomes 0.
					if (slidePlayer != null && run == slideRun) {
						// Stop any playback once the button is pressed.
						slidePlayer.stop();
					}
					// Inside finally, so the count is also released when a USB command throws, as
					// long as the slide is still current.
					if (run == slideRun) stepDone();
				}
			}}); 
	}

	/**
	 * Kept across slides: while true, start() loads a narration clip but neither starts it nor
	 * counts it, so the slide waits until Space resumes it.
	 */
	private boolean paused;

	/**
	 * Removing the listener first keeps any event from this clip from reaching stepDone for a
	 * slide being left.
	 */
	public void abortSound() {
		if (player != null) {
			player.removeLineListener(stopListener);
			player.close();
			player = null;
		}
	}

	/**
	 * Shows events[step] and arms what must finish before it advances. With narration on, the
	 * clip's end releases the count; with it off, a sound slide takes one count that only Space or
	 * an arrow key clears, by restarting; timers and tones end their slides by themselves either
	 * way.
	 */
	public void start() {
		// Drops counts from the previous slide; raising slideRun ends any switch poll still
		// running for it.
		stepPending = 0;
		slideRun++;
		MMEvent mm = events[step];
		cl.show(mainPanel, Integer.toString(step));
		abortSound();
		if (stepTimer != null) stepTimer.stop();
		if (audioEnabled && mm.getSound() != null) {
			// A failed load turns narration off for the rest of the run, and this slide then waits
			// like a silent one.
			if ((player = loadAudio(mm.getSound())) == null) audioEnabled = false;
			if (audioEnabled && !paused) {
				stepPending();
				player.start();
			}
		} else if (mm.getAudio() != null) {
			// No count is added for a tone: with narration on, its STOP takes the count from 0 to
			// -1, which is not above zero, so the slide advances; with narration off, that STOP
			// releases the count added at the end.
			if ((player = loadAudio(mm.getAudio())) == null) {
				audioEnabled = false;
				return;
			}
			player.start();
		} else if (mm.getDurationMS() > 0) {
			// With narration off, the count comes from the final else branch instead, so the
			// timer's single stepDone still brings it to zero.
			if (audioEnabled) stepPending();
			stepTimer = new Timer(mm.getDurationMS(), new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					stepDone();
				}
			});
			// One shot: a repeating timer would call stepDone again after the slide had moved on.
			stepTimer.setRepeats(false);
			stepTimer.start();
		}
		// A switch slide takes its count from waitMicroswitch; otherwise, with narration off, one
		// count is added that the timer, the tone or a key press has to clear.
		if (mm.waitForSwitch()) waitMicroswitch();
		else if (!audioEnabled) stepPending();
	}

	/**
	 * Adds one thing the current slide must wait for; each needs a matching stepDone.
	 */
	public void stepPending() {
		stepPending++;
	}

	/**
	 * Releases one count; at zero it advances to the next event, or disposes when Esc set stopFlag
	 * or the last event has finished.
	 */
	public void stepDone() {
		// We may be called from a non-AWT thread.  Fix that by running in AWT thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override public void run() {
				if (--stepPending > 0) {
					// not done waiting yet!
					return;
				}
				// step is incremented before start() reads events[step], so finishing the last
				// event leads to dispose.
				if (!stopFlag && ++step < events.length) start();
				else dispose();
			}
		});
	}

	/**
	 * Moves forward one narrated slide at a time and skips a whole animation run: from step 10 of
	 * the visual introduction (a TimedEvent) it passes 11 to 14 and stops at 15, while from step 8
	 * (a SoundEvent) it goes to 9. Switch slides ignore the request.
	 */
	public void stepNext() {
		if (events[step].waitForSwitch()) return;
		boolean inAnimation = !(events[step] instanceof SoundEvent);
		while (++step<events.length && inAnimation &&
				!(events[step] instanceof SoundEvent)) ;
		// Stepping past the last event ends the dialog like a finished sequence, with stopFlag
		// still false.
		if (step >= events.length) {
			dispose();
		} else {
			start();
		}
	}

	/**
	 * Walks back to the nearest earlier SoundEvent, skipping animation slides: from step 15 it
	 * passes 14 down to 9 and lands on 8. At step 0 it stays and replays the first slide; unlike
	 * stepNext it also works on switch slides.
	 */
	public void stepPrev() {
		while (step>0 && !(events[--step] instanceof SoundEvent)) ;
		start();
	}

	/**
	 * Dispose of instructions and notify the completion callback.
	 */
	@Override
	public void dispose() {
		// Leaves full screen and closes any clip before disposing; completion gets stopFlag, true
		// only after Esc, and is cleared so a later dispose() does not call it again.
		fullScreen(false);
		abortSound();
		super.dispose();
		if (completion != null) {
			completion.run(stopFlag);
			completion = null;
		}
	}

	/**
	 * Records the pause state, loads the current clip when resuming with none, then stops or
	 * starts it. Before stopping, one extra count is taken so the STOP event this causes is
	 * absorbed instead of ending the slide; resuming adds nothing, so the clip's later natural
	 * STOP releases the original count.
	 */
	private void pause(boolean pause) {
		paused = pause;
		// There is no clip after narration was off at start() or a load failed; the clip loaded
		// here gets its listener from loadAudio.
		if (!pause && player == null) {
			MMEvent mm = events[step];
			if (mm.getSound() != null) player = loadAudio(mm.getSound());
			else if (mm.getAudio() != null) player = loadAudio(mm.getAudio());
		}
		if (player != null) {
			if (pause) {
				stepPending();
				player.stop();
			} else {
				player.start();
			}
		}
	}

	/**
	 * Esc path: stopFlag makes dispose report a cancelled run and makes pending polls and stepDone
	 * stop instead of advancing.
	 */
	private void cancelInstructions() {
		stopFlag = true;
		dispose();
	}

	/**
	 * Fire-and-forget playback. The clip is not tracked, so no dialog can stop it; its listener
	 * only closes it when it stops.
	 */
	private static void playSound(URL soundFile) {
		try {
			// Converts to signed PCM the same way as loadAudio, but on a separate clip not tied to
			// any dialog.
			AudioInputStream audio = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED,
					AudioSystem.getAudioInputStream(soundFile));
			DataLine.Info info = new DataLine.Info(Clip.class, audio.getFormat());
			Clip line = (Clip) AudioSystem.getLine(info);
			line.addLineListener(new LineListener() {
				public void update(LineEvent event) {
					if (event.getType() == LineEvent.Type.STOP) event.getLine().close();
				}
			});
			line.open(audio);
			line.start();
		} catch (Exception e) {
			new ErrorDialog(null, e, "Your audio system is not available. " +
					"Make sure your speakers are plugged in and the audio volume up.", true);
		}
	}

	/**
	 * Plays a test sound clip.  Provided to allow the user to
	 * test the audio volume setting.
	 */
	public static void playTestSound() {
		// Uses the current testLocale; a missing file throws IllegalArgumentException from
		// localizedSoundFile, outside playSound's try.
		playSound(localizedSoundFile("01-WelcomeGeneric.spx"));
	}

	/**
	 * Plays the "press to begin" prompt if audio is enabled.
	 */
	public static void playPressToBegin() {
		// Plays nothing when the shared audio flag is off, e.g. after S turned narration off.
		if (audioEnabled) playSound(localizedSoundFile("41-PressToBegin.spx"));
	}
}
