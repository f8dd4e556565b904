package com.beldevia.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A TDialog-based OptionPane with sensible defaults.
 */
public class TOptionPane extends TDialog implements TButtonListener, WindowListener
{
	//The key of the pressed button, or of the "cancel" button when the window is closed.
	char choice = ' ';
	//The "cancel" button choice, i.e., which one is selected when the window's close button is clicked or ESC
	//is pressed. '0' means closing the window is ignored.
	char cancelButton;

	/**
	 * Builds, shows and waits on the dialog. For modal types, setVisible at the end blocks, so the
	 * constructor returns only after a button, ESC or the close box hides the dialog. The static
	 * helpers rely on this to read getResponse right after construction.
	 */
	private TOptionPane( Window parent, Object msg, String title, TButton[] buttons, char defaultButton,
			char cancelButton, ModalityType modality, String helpKey )
	{
		super( parent, title, modality );

		// Only a String or a JComponent is shown as the message. Null or any other type leaves the
		// top area empty.
		if( msg instanceof String )
			add( NarrowOptionMessage.get( (String)msg ), BorderLayout.NORTH );
		if( msg instanceof JComponent )
			add( (JComponent)msg, BorderLayout.NORTH );

		JPanel p = new JPanel( new FlowLayout() );
		add( p, BorderLayout.CENTER );

		// A null array gives a lone OK button.
		if( buttons == null )
			buttons = new TButton[] { TButton.OK };

		List<TButton> buttonList = Arrays.asList( buttons );
		//If no default button was specified, and a 'ok' button exists, make it the default button
		if( defaultButton == '0' && buttonList.contains( TButton.OK ) )
			defaultButton = TButton.OK.getKey();
		//If no cancel button was specified, and a 'cancel' button or a 'ok' button (in that order) exists,
		//make it the "cancel" button (i.e., the one that is chosen when the window is closed by clicking on the 'x')
		if( cancelButton == '0' )
			if( buttonList.contains( TButton.CANCEL ) )
				cancelButton = TButton.CANCEL.getKey();
			else if( buttonList.contains( TButton.OK ) )
				cancelButton = TButton.OK.getKey();

		//Add dialog buttons to the dialog
		for( TButton b : buttons )
		{
			b.setParent( this );
			p.add( b );
			// The key match ignores case, so 'O' and 'o' pick the same default button.
			if( Character.toUpperCase( b.getKey() ) == Character.toUpperCase( defaultButton ) )
			{
				getRootPane().setDefaultButton( b );
				//The following forces focus, so dialog can be 'dismissed' by using keyboard
				final TButton b2 = b;
				// Focus is requested later on the event thread because the window is not shown
				// yet. The blocking setVisible below lets this run once it is displayed.
				SwingUtilities.invokeLater( new Runnable() {
					@Override
					public void run()
					{
						b2.requestFocusInWindow();
					}
				} );
			}
		}
		// This is stored only after the defaults are resolved, so windowClosing sees the final
		// cancel key.
		this.cancelButton = cancelButton;

		//Add special behaviors
		HelpButton hb = getHelpButton();
		// A null or empty helpKey keeps the help button's existing key.
		if( helpKey != null && !helpKey.isEmpty() )
			hb.setKey( helpKey );
		p.add( hb );

		//set ESC translation for cancelling dialog by pressing ESC
		KeyStroke keyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
		JPanel contentPane = (JPanel)getContentPane();
		InputMap imap = contentPane.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
		ActionMap amap = contentPane.getActionMap();
		imap.put( keyStroke, "esc" );
		amap.put( "esc", new AbstractAction( "" ) {
			@Override
			public void actionPerformed( ActionEvent e )
			{
				// ESC goes through the same path as the close box, so '0' makes both do nothing.
				windowClosing( null );
			}
		} );

		// The listener must be registered before setVisible, which blocks for modal dialogs.
		addWindowListener( this );
		// Pack first so the size is known when centering.
		pack();
		setLocationRelativeTo( null );
		// The close box only calls windowClosing, which hides the dialog only when a cancel key is
		// set. Without this, '0' could not keep the dialog open.
		setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
		setVisible( true );
	}

	@Override
	public void windowActivated( WindowEvent arg0 )
	{
	}

	@Override
	public void windowClosed( WindowEvent e )
	{
	}

	@Override
	public void windowClosing( WindowEvent e )
	{
		if( cancelButton != '0' )
		{
			choice = cancelButton;
			setVisible( false );
		}
	}

	@Override
	public void windowDeactivated( WindowEvent e )
	{
	}

	@Override
	public void windowDeiconified( WindowEvent e )
	{
	}

	@Override
	public void windowIconified( WindowEvent e )
	{
	}

	@Override
	public void windowOpened( WindowEvent e )
	{
	}

	@Override
	public void tbuttonPressed( char key )
	{
		choice = key;
		setVisible( false );
	}

	public char getResponse()
	{
		// Returns ' ' if no button or close action has set a choice. This happens with a modeless
		// dialog, which returns at once.
		return choice;
	}

	/*
	 * Static methods to pop up simple Warning, Error, Alert, or Confirmation dialogs
	 */
	public static char showOptionDialog( Object msg, String title, TButton[] buttons )
	{
		TOptionPane d = new TOptionPane( null, msg, title, buttons, '0', '0', ModalityType.APPLICATION_MODAL,
				null );
		return d.getResponse();
	}

	public static char showOptionDialog( Object msg, String title, TButton[] buttons, String helpKey )
	{
		TOptionPane d = new TOptionPane( null, msg, title, buttons, '0', '0', ModalityType.APPLICATION_MODAL,
				helpKey );
		return d.getResponse();
	}

	public static char showOptionDialog( Object msg, String title, TButton[] buttons, char defaultButton )
	{
		TOptionPane d = new TOptionPane( null, msg, title, buttons, defaultButton, '0',
				ModalityType.APPLICATION_MODAL, null );
		return d.getResponse();
	}

	public static char showOptionDialog( Window parent, Object msg, String title, TButton[] buttons,
			char defaultButton, char cancelButton, ModalityType modality )
	{
		TOptionPane d = new TOptionPane( parent, msg, title, buttons, defaultButton, cancelButton, modality, null );
		return d.getResponse();
	}

	public static char showOptionDialog( Window parent, Object msg, String title, TButton[] buttons,
			char defaultButton, char cancelButton, ModalityType modality, String helpKey )
	{
		TOptionPane d = new TOptionPane( parent, msg, title, buttons, defaultButton, cancelButton, modality, helpKey );
		return d.getResponse();
	}

	public static char showOptionDialog( Object msg, String title, TButton[] buttons, char defaultButton, ModalityType modality )
	{
		TOptionPane d = new TOptionPane( null, msg, title, buttons, defaultButton, '0', modality, null );
		return d.getResponse();
	}

	public static char showOptionDialog( Object msg, String title, TButton[] buttons, char defaultButton,
			char cancelButton, ModalityType modality )
	{
		TOptionPane d = new TOptionPane( null, msg, title, buttons, defaultButton, cancelButton, modality, null );
		return d.getResponse();
	}

	public static char showOptionDialog( Object msg, String title, TButton[] buttons, char defaultButton,
			char cancelButton, ModalityType modality, String helpKey )
	{
		TOptionPane d = new TOptionPane( null, msg, title, buttons, defaultButton, cancelButton, modality, helpKey );
		return d.getResponse();
	}

	public static char showOptionDialog( Window parent, Object msg, String title, TButton[] buttons )
	{
		// Unlike the other helpers without a modality argument, this one is document-modal.
		TOptionPane d = new TOptionPane( parent, msg, title, buttons, '0', '0', ModalityType.DOCUMENT_MODAL,
				null );
		return d.getResponse();
	}

	public static boolean showConfirmDialog( Object msg, String title, ModalityType type )
	{
		return showConfirmDialog( null, msg, title, type );
	}

	public static boolean showConfirmDialog( Window parent, Object msg, String title )
	{
		// The result is true only for 'o'. Closing or ESC yields 'c', so it is false.
		char choice = showOptionDialog( parent, msg, title, new TButton[] { TButton.OK, TButton.CANCEL }, 'o', 'c',
				ModalityType.DOCUMENT_MODAL );
		if( choice == 'o' )
			return true;
		return false;
	}

	public static boolean showConfirmDialog( Window parent, Object msg, String title, ModalityType type )
	{
		char choice = showOptionDialog( parent, msg, title, new TButton[] { TButton.OK, TButton.CANCEL }, 'o', 'c', type );
		if( choice == 'o' )
			return true;
		return false;
	}

	public static void showMessageDialog( Window parent, String msg, String title, ModalityType type )
	{
		// A null button array means OK only. 'o' is passed as both default and cancel key.
		new TOptionPane( parent, msg, title, null, 'o', 'o', type, null );
	}

	public static void showMessageDialog( Window parent, String msg, String title )
	{
		new TOptionPane( parent, msg, title, null, 'o', 'o', ModalityType.DOCUMENT_MODAL, null );
	}
	
	public static void showMessageDialog( String msg, String title )
	{
		showMessageDialog( null, msg, title, ModalityType.APPLICATION_MODAL );
	}
}
