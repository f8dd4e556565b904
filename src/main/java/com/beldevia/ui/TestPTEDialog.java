/*
 * Asks the user to confirm a reboot into the PTE and then launches it. checkUSBDAndShow queues a
 * device command and, on the Swing event thread, opens the dialog with either a ready or an error
 * status; when warnUserOfSession returns non-null, no dialog opens. The constructor builds a
 * LaunchSettings set to PTE with immediate reboot, binds its bootMethod property to the boot
 * option controls, and keeps the instruction text in step with that property. OK fills a
 * placeholder TestInfo and passes it with the settings to PTESession.launch, while Cancel or ESC
 * dispose the dialog.
 */
package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.LaunchSettings;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.SystemPrefs;
import com.beldevia.data.TestInfo;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDException;
import com.beldevia.util.PTESession;
import com.beldevia.util.Platform;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class TestPTEDialog extends TDialog
{
	/**
	 * Row holding the practice-test radio buttons; it is put into the layout only when
	 * justHardwareInfo is false.
	 */
	private LeftBox radioRow = new LeftBox( BoxLayout.X_AXIS );
	private final ButtonGroup group = new ButtonGroup();

	/**
	 * Both dialog creations go through invokeLater, so the dialog is built on the Swing event
	 * thread whichever thread the USBD queue uses to call the handler and the command.
	 */
	public static void checkUSBDAndShow( final Window parent, final boolean justHardwareInfo )
	{
		// Shows the ready text once the device is reached and holds no session, or an error
		// status when the device cannot be reached.
		USBD.queue( new USBD.ExceptionHandler() {
			public void lostConnection( Exception e )
			{
				SwingUtilities.invokeLater( new Runnable() {
					public void run()
					{
						new TestPTEDialog( parent, markupText( "Could not reach an attached T.O.V.A. device.", true ), justHardwareInfo );
					}
				} );
			}
		}, new USBDCommand() {
			public void run( USBD device ) throws USBDException, IOException
			{
				if( RetrieveSession.warnUserOfSession.run( device ) == null )
				{
					SwingUtilities.invokeLater( new Runnable() {
						public void run()
						{
							new TestPTEDialog( parent, "Status: System is connected and ready to boot.", justHardwareInfo );
						}
					} );
				}
			}
		} );
	}

	/**
	 * The error form opens an HTML run so the JLabel renders it bold red; for example
	 * markupText("Could not reach...", true) gives "<html><b><font color=red>Device status: Could
	 * not reach...", while the plain form only adds the "Device status: " prefix.
	 */
	static String markupText( String text, boolean isError )
	{
		String start = "Device status: ";
		if( isError )
			start = "<html><b><font color=red>" + start;
		return start + text;
	}

	/**
	 * statusText becomes the first row of the settings column; justHardwareInfo picks the message
	 * text, leaves out the practice test choice and makes the OK action always request a visual
	 * test.
	 */
	public TestPTEDialog( Window parent, String statusText, boolean justHardwareInfo )
	{
		super( parent, "Test PTE", true );

		JPanel p = new JPanel( new BorderLayout() );
		p.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

		String msg;
		if( justHardwareInfo )
			msg = "This will reboot your system to the PTE, so that we can collect information about your "
					+ "system's hardware. When it has completed, it will reboot back to your OS and "
					+ "offer to send this information to T.O.V.A. technical support.";
		else
			msg = "This will restart your system and boot the Precision Test Environment (PTE).";
		msg += "\n\nAre you sure you want to proceed?";
		p.add( NarrowOptionMessage.get( msg ), BorderLayout.NORTH );

		LeftBox settingsBox = new LeftBox( BoxLayout.Y_AXIS );

		settingsBox.add( new JLabel( statusText ), 0 );
		settingsBox.add( Box.createVerticalStrut( 10 ) );

		// One instance is shared by the boot-method binding, the instruction listener and the OK
		// action, so the boot method the user picks is the one handed to PTESession.launch.
		final LaunchSettings launchSettings = new LaunchSettings();
		launchSettings.setLaunchOption( SystemPrefs.LaunchOption.PTE );
		launchSettings.setRebootLater( false );
		if( !justHardwareInfo )
		{
			// Visual starts selected so group.getSelection() in the OK action is never null;
			// Visual gets action command "0" and Auditory "1".
			addRadioButton( "Visual practice test", 'v' ).setSelected( true );
			addRadioButton( "Auditory practice test", 'a' );
			settingsBox.add( radioRow );
			settingsBox.add( Box.createVerticalStrut( 5 ) );
		}

		// Wraps the bootMethod property of launchSettings in a ValueModel; the controls added by
		// addPTEBootMethods write through it, which fires the listener registered below.
		ValueModel bootMethodModel = new PresentationModel( launchSettings ).getModel( "bootMethod" );

		JPanel alignTopPanel = new JPanel();
		Box twoColumnsPanel = Box.createHorizontalBox();
		twoColumnsPanel.setBorder( BorderFactory.createTitledBorder( "Boot options:" ) );
		LeftBox lb = new LeftBox( BoxLayout.Y_AXIS );
		LaunchSettingsPanel.addPTEBootMethods( bootMethodModel, null, lb );
		twoColumnsPanel.add( lb );
		twoColumnsPanel.add( Box.createHorizontalStrut( 10 ) );
		alignTopPanel.add( twoColumnsPanel, BorderLayout.NORTH );

		String msgCD = "Boot CD Instructions:\n" + "Insert the T.O.V.A. CD and choose 'OK'. ";
		String msgFlash = "Boot Flash Drive Instructions:\n" + "Insert the T.O.V.A. flash drive and choose 'OK'. ";

		//Add help messages / instructions
		if( Platform.isMac() )
			msgCD = msgFlash = "Insert the T.O.V.A. CD or flash drive and choose 'OK'.";
		else
		{
			// Off Mac each text gets its own BIOS note; on Mac both boot methods share one text.
			msgCD += "Note that your BIOS may need to be configured in order to boot from a CD.";
			msgFlash += "Note that your BIOS may need to be configured in order to boot from a flash drive.";
		}
		msgCD += " Choose 'Help' for details.";
		msgFlash += " Choose 'Help' for details.";
		final String cdText = msgCD;
		final String flashText = msgFlash;
		//make it wide enough so that it doesn't change width if the message changes
		final String msgLongest = msgFlash + "aksjl f jas kl dfl jsdaf jsdjl sjadflkjdf j sklafljk jk sdfj";
		final NarrowOptionMessage l = NarrowOptionMessage.get( msgLongest );
		twoColumnsPanel.add( l );

		settingsBox.add( alignTopPanel );

		bootMethodModel.addValueChangeListener( new PropertyChangeListener() {
			{
				// The instance initializer runs updateLabel once at registration, so the label
				// shows the text for the current boot method instead of the padded sizing text.
				updateLabel();
			};

			private void updateLabel()
			{
				// Any boot method other than CD or flash drive clears the label.
				if( launchSettings.isBootCD() )
					l.setText( cdText );
				else if( launchSettings.isBootFlashDrive() )
					l.setText( flashText );
				else
					l.setText( "" );
			}

			@Override
			public void propertyChange( PropertyChangeEvent evt )
			{
				updateLabel();
			}
		} );

		p.add( settingsBox, BorderLayout.WEST );

		JPanel buttonRow = new JPanel();
		JButton b = new JButton( new AbstractAction( "OK" ) {
			@Override
			public void actionPerformed( ActionEvent arg0 )
			{
				TestInfo test = new TestInfo();
				SubjectInfo subject = new SubjectInfo();
				if( justHardwareInfo )
				{
					subject.setFirstName( "Hardware" );
					subject.setLastName( "information" );
					test.setVisual( true );
				}
				else
				{
					subject.setFirstName( "Testing" );
					subject.setLastName( "PTE" );
					// True only when the first-added (Visual) button is selected, because
					// addRadioButton numbers action commands from zero.
					test.setVisual( group.getSelection().getActionCommand().equals( "0" ) );
				}
				// The same current time serves as both the placeholder subject's birth date and
				// the test date.
				Calendar date = Calendar.getInstance();
				subject.setBirthDate( date );
				test.setSubject( subject );
				test.setDate( date );
				test.setIsi( 2000 );
				test.setOnTime( 200 );
				test.setOffTime( 300 );
				test.setFormat( 0 );
				test.setSessionEnvironment( "PTE" );
				PTESession.launch( parent, launchSettings, test, null, true );
			}
		} );
		b.setMnemonic( 'O' );
		buttonRow.add( b );

		b = new JButton( new DisposeAction( this, "Cancel" ) );
		b.setMnemonic( 'C' );
		// Cancel, not OK, is the default button, so pressing Enter in the dialog does not start
		// the reboot.
		getRootPane().setDefaultButton( b );
		KeyStroke keyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
		JPanel contentPane = (JPanel)getContentPane();
		InputMap imap = contentPane.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
		ActionMap amap = contentPane.getActionMap();
		imap.put( keyStroke, "esc" );
		amap.put( "esc", new AbstractAction( "" ) {
			@Override
			public void actionPerformed( ActionEvent e )
			{
				dispose();
			}
		} );
		buttonRow.add( b );

		buttonRow.add( getHelpButton() );

		p.add( buttonRow, BorderLayout.SOUTH );

		add( p );
		pack();
		setLocationRelativeTo( null );
		setVisible( true );
	}

	private JRadioButton addRadioButton( String name, char mnemonic )
	{
		JRadioButton r = new JRadioButton( name );
		r.setMnemonic( mnemonic );
		// Each button is numbered by the group's size before it is added, so the first gets "0"
		// and the second "1"; the OK action relies on "0" meaning visual.
		r.setActionCommand( Integer.toString( group.getButtonCount() ) );
		group.add( r );
		radioRow.add( r );
		return r;
	}
}
