/*
 * Builds one notifications frame that pages through messages, one card at a time. The static show
 * method creates the frame once from the current notification list, joining each notification as
 * message|type|subject, or brings an existing frame to the front. The constructor splits each
 * entry back into its parts and adds a text card named by its 1-based position. The previous and
 * next buttons call showMsg, which wraps the index and updates the counter label.
 */
package com.beldevia.ui;

import com.beldevia.util.Notifications;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class AlertWindow extends TFrame {
	private static final Logger logger = Logger.getLogger(AlertWindow.class);

	protected static final Icon PREVIOUS = new ImageIcon(NotificationsPane.class.getResource("Blue Arrow Left 48 h p8.png"));
	protected static final Icon NEXT = new ImageIcon(NotificationsPane.class.getResource("Blue Arrow Right 48 h p8.png"));
	protected static final Icon DELETE = new ImageIcon(NotificationsPane.class.getResource("Delete Email 48 h p8.png"));
	protected static final Icon CLOSE = new ImageIcon(NotificationsPane.class.getResource("Close X Red 48 h p.png"));
	
	protected final CardLayout cl = new CardLayout();
	protected final JPanel cardPanel = new JPanel(cl);
	
	private JLabel label = new JLabel("1 / 0");
	private int count = 0;
	private int msgIndex = 1;
	
	/**
	 * The shared window. While it is null, the next show call builds a new frame from the current
	 * notifications.
	 */
	private static AlertWindow thisWindow = null;
	public static void show(int index) {
		if (thisWindow == null)
			thisWindow = new AlertWindow(Notifications.getNotifications().getMessages().stream()
					.map(n -> n.getMessage() + "|" + n.getType() + "|" + n.getSubject()).toArray(String[]::new));
		else {
			thisWindow.setVisible(true);
			thisWindow.toFront();
		}
		// Indexes below 1 become 1, and showMsg wraps indexes above count back to 1, so show(0)
		// displays message 1.
		if (index < 1)
			index = 1;
		thisWindow.showMsg(index);
	}
	
	private AlertWindow(String[] text) {
		super("Notifications");
		setLayout(new BorderLayout());
		
		setPreferredSize(new Dimension(500,300));
		
		JButton button;
		
		Box leftButtons = Box.createHorizontalBox();

		// The count is fixed when the frame is built, so notifications added later appear only
		// after the frame is closed and built again.
		count = text.length;
		leftButtons.add(button = new JButton(new AbstractAction("", PREVIOUS) {
			public void actionPerformed(ActionEvent e) {
				showMsg(msgIndex - 1);
			}
		}));
		button.setMnemonic('P');
		button.setToolTipText("Previous message");
		
		leftButtons.add(Box.createHorizontalStrut(5));
		leftButtons.add(button = new JButton(new AbstractAction("", NEXT) {
			public void actionPerformed(ActionEvent e) {
				showMsg(msgIndex + 1);
			}
		}));
		button.setMnemonic('N');
		button.setToolTipText("Next message");
		
		leftButtons.add(Box.createHorizontalStrut(5));
		leftButtons.add(label);
		leftButtons.add(Box.createHorizontalStrut(5));
		leftButtons.add(button = new JButton(new AbstractAction("", DELETE) {
			public void actionPerformed(ActionEvent e) {
			}
		}));
		button.setMnemonic('D');
		button.setToolTipText("Delete message");
		
		Box rightButtons = Box.createHorizontalBox();
		rightButtons.add(button = new JButton(new AbstractAction("", CLOSE) {
			public void actionPerformed(ActionEvent e) {
				// Clearing the shared reference before disposing makes the next show call rebuild
				// the window with fresh messages.
				thisWindow =  null;
				dispose();
			}
		}));
		button.setMnemonic('C');
		button.setToolTipText("Close notifications window");
		
		JPanel buttonRow = new JPanel(new BorderLayout());
		buttonRow.add(leftButtons, BorderLayout.WEST);
		buttonRow.add(rightButtons, BorderLayout.EAST);

		add(buttonRow, BorderLayout.NORTH);
		add(cardPanel, BorderLayout.CENTER);
		
		for(int i = 0; i < text.length; i++) {
			// Each entry is expected as body|type|tag. The last two pipes separate the fields, so
			// the body may contain pipes and the tag may be empty.
			String entry = text[i].trim();
			int tagSep = entry.lastIndexOf('|');
			// The search starts just before tagSep, so it finds the type separator. For
			// "a|b|NEWS|x", tagSep is 8 and typeSep is 3, which gives body "a|b", type "NEWS" and
			// tag "x".
			int typeSep = entry.lastIndexOf('|', tagSep - 1);
			String[] msgParts = { entry.substring(0, typeSep), entry.substring(typeSep + 1, tagSep),
					entry.substring(tagSep + 1) };
			
			String msg = msgParts[0].trim();
			// The header uses the zero-based index i, while card names are i+1.
			msg = "\n\n"+msgParts[2].trim()+"-"+i+"\n\n" + msg;
		
			if(msgParts[1].equals("NEWS"))
				msg = "Important news from The TOVA Company" + msg;
			if(msgParts[1].equals("ALERT"))
				msg = "This is a customer service alert or something." + msg;
			
			// The card name is the 1-based position as a string, which is the key showMsg passes
			// to CardLayout.show.
			cardPanel.add(FileViewerFrame.displayText(msg), ""+(i+1));
		}
		
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
	
	/**
	 * Out-of-range indexes wrap around. With count 3, showMsg(4) shows card 1 and showMsg(0) shows
	 * card 3.
	 */
	private void showMsg(int index) {
		msgIndex = index;
		if(msgIndex > count)
			msgIndex = 1;
		if(msgIndex < 1)
			msgIndex = count;
		
		cl.show(cardPanel, ""+msgIndex);
		label.setText("Message "+ msgIndex + " / " + count);
	}
}
