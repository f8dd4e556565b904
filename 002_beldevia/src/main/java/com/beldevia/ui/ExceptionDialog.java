/*
 * Shows a throwable to the user in a two-tab dialog. The message tab combines the caller's
 * description, an optional low-memory warning and the throwable's message. The details tab holds
 * the class name, message and stack trace. Constructing the dialog builds it, shows it and logs it
 * in one step. Each tab carries an Ok button that disposes the dialog and a button that opens a
 * TechSupportFrame with the description and details.
 */
package com.beldevia.ui;

import com.beldevia.usbd.USBD;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;

/**
 * <p>Used to display exceptions to the user.</p>
 */
public class ExceptionDialog
extends TDialog
{
	/**
	 * Returns a USBD handler that opens a non-modal dialog with msg as its description whenever a
	 * lost connection is reported.
	 */
	public static USBD.ExceptionHandler usbdHandler( final String msg )
	{ return new USBD.ExceptionHandler(){
		public void lostConnection( final Exception cause )
		{ new ExceptionDialog( cause, msg ); }}; }

	private static final Logger logger = Logger.getLogger(ExceptionDialog.class);

	private final String specialDescription;
	private final String details;

	/** Display the given exception with no special description. */
	public ExceptionDialog( final Throwable t )
	{ this(t,"",false); }


	/** Display the given exception with the given special description. */
	public ExceptionDialog( final Throwable t, final String s )
	{ this(t,s,false); }

	/**
	 * Constructor.  This is the most general version of the
	 * constructor -- the above two constructors become special cases of this one.
	 *
	 * @param t The exception that is thrown.
	 * @param s A String argument containing a case-specific message.
	 * @param modal The modality of the dialog.
	 */
	public ExceptionDialog( final Throwable t, String s, final boolean modal )
	{
		super(null,s,modal);
		setModal(modal);

		this.setTitle("Exception Occurred");
		this.setSize(650, 375);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		String msg = t.getMessage();

		// The literal text "null" is treated the same as a missing message.
		if (msg == null || msg.equals("null")) {
			msg = "There was no message associated with this error.";
		}

		final Runtime runtime = Runtime.getRuntime();
		// Garbage is collected first so that the free figure includes memory that could be
		// reclaimed.
		runtime.gc();
		final long maxMemory = runtime.maxMemory();
		// Free memory counts the free part of the current heap plus the heap not yet allocated up
		// to the maximum.
		final long totalFreeMemory = runtime.freeMemory() + ( maxMemory - runtime.totalMemory() );
		// The value is rounded to two decimals: a ratio of 0.12345 becomes 1234.5, rounds to 1235,
		// and gives 12.35.
		final float percentFree = Math.round( ((float)totalFreeMemory / maxMemory) * 10000 ) / 100f;
		if( percentFree < 10 )
		{
			s += "\n\nWarning! You have only "
				+ percentFree
				+ "% of your JVM memory remaining. This could be a factor in this error.";
			s += "\nFree memory: " + displaySize(totalFreeMemory) + "/" + displaySize(maxMemory);
		}

		specialDescription = s;
		// The description goes in front of the message only when it is non-empty; the one-argument
		// constructor passes "".
		if ( !s.equals("") ) { msg = s + "\n\n" + msg; }


		final Box messageBox = this.addTab("Exception Message:", msg);

		//get full stack trace
		final StringBuilder fullst = new StringBuilder();
		fullst.append(t.getClass().getName()).append(": ").append(t.getMessage())
		.append("\n");

		for (final StackTraceElement ste : t.getStackTrace()) {
			fullst.append("\t").append(ste.toString()).append("\n");
		}

		details = fullst.toString();

		final Box detailsBox = this.addTab("Exception Details:", details);

		final JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab("Exception Message", messageBox);
		tabbedPane.addTab("Details", detailsBox);

		this.add(tabbedPane);
		this.setVisible(true);

		// Logging happens after the dialog is shown and uses the full description, including any
		// memory warning.
		logger.error(s,t);
	}

	/**
	 * Picks the largest unit whose quotient is at least 1 and truncates the result, so 1,572,864
	 * gives "1 MB" and 1023 gives "1023 bytes". Zero or negative sizes fall through to bytes.
	 */
	public static String displaySize(final long size)
	{
		final long  ONE_KB = 1024;
		final long  ONE_MB = ONE_KB * ONE_KB;
		final long  ONE_GB = ONE_KB * ONE_MB;
		String displaySize;

		if ((size/ONE_GB) > 0) {
			displaySize = String.valueOf(size / ONE_GB) + " GB";
		} else if ((size/ONE_MB) > 0) {
			displaySize = String.valueOf(size / ONE_MB) + " MB";
		} else if ((size/ONE_KB) > 0) {
			displaySize = String.valueOf(size / ONE_KB) + " KB";
		} else {
			displaySize = String.valueOf(size) + " bytes";
		}

		return(displaySize);
	}

	/**
	 * This is called once per tab, so each tab gets its own buttons. The root pane's default
	 * button ends up as the Ok button of the last tab built.
	 */
	private Box addTab(final String shortmsg, final String longmsg)
	{
		final Box box = Box.createVerticalBox();

		box.add(Box.createRigidArea(new Dimension(0,20)));

		final JLabel label = new JLabel(shortmsg);
		label.setAlignmentX(CENTER_ALIGNMENT);

		box.add(label);
		box.add(Box.createRigidArea(new Dimension(0,20)));

		final JTextArea longMsgLabel = new JTextArea(longmsg);
		longMsgLabel.setEditable(false);
		box.add(new JScrollPane(longMsgLabel,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS));
		box.add(Box.createRigidArea(new Dimension(0,20)));

		final Box buttonPanel = Box.createHorizontalBox();
		JButton b = new JButton(new DisposeAction(this,"Ok"));
		b.setMnemonic('O');
		buttonPanel.add(b);
		this.getRootPane().setDefaultButton(b);

		// The fields are read only when the button is clicked, so the message tab's button, built
		// before details is assigned, still sends the finished trace.
		buttonPanel.add(b=new JButton(new AbstractAction("Send to Technical Support") {
			public void actionPerformed(final ActionEvent arg0)
			{ new TechSupportFrame( specialDescription, details ); }}));
		b.setMnemonic('S');

		box.add(buttonPanel);

		box.add(Box.createRigidArea(new Dimension(0,10)));

		return box;
	}

	/**
	 * Returns only the frames, each tab-indented on its own line. Unlike the details tab, it has
	 * no class-and-message header line.
	 */
	public static String getStackTraceString( final Exception ex ) {
		final StringBuilder sb = new StringBuilder();
		for( final StackTraceElement ste : ex.getStackTrace() ) {
			sb.append( "\t" ).append( ste.toString() ).append( "\n" );
		}

		return sb.toString();
	}
}
