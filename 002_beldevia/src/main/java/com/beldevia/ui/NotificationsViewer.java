/*
 * Single window that shows one notification at a time as cards in a CardLayout, each card named
 * and keyed by the notification ID. The static show() creates the window or brings it forward,
 * then selects a message. The window observes NotificationMonitor, and every update rebuilds all
 * cards from the current list, disposing the window when the list is empty. showMsg() wraps the
 * 1-based index, marks the shown message read and shows action buttons according to that message's
 * flags. Closing the window removes the observer and clears the static reference, so the next
 * show() builds a new window.
 */
package com.beldevia.ui;

import com.beldevia.util.Backup;
import com.beldevia.util.Notification;
import com.beldevia.util.NotificationMonitor;
import com.beldevia.util.StatusListener;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Observable;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.log4j.Logger;

public class NotificationsViewer extends TFrame implements StatusListener {
	private static final Logger logger = Logger.getLogger(NotificationsViewer.class);

	protected static final Icon PREVIOUS = new ImageIcon(NotificationsPane.class.getResource("Blue Arrow Left 16 h p8.png"));
	protected static final Icon NEXT = new ImageIcon(NotificationsPane.class.getResource("Blue Arrow Right 16 h p8.png"));
	protected static final Icon DELETE = new ImageIcon(NotificationsPane.class.getResource("Delete Email 16 h p8.png"));
	protected static final Icon CLOSE = new ImageIcon(NotificationsPane.class.getResource("Close X Red 16 h p.png"));
	protected static final Icon SEND_TSR = new ImageIcon(NotificationsPane.class.getResource("Forward Mail 16 h p.png"));

	protected final CardLayout cl = new CardLayout();
	protected final JPanel cardPanel = new JPanel(cl);
	private JLabel countLabel = new JLabel("1 / 0");
	/**
	 * 1-based position of the shown message, kept so a rebuild in refresh() can show the same
	 * position again.
	 */
	private int msgIndex = 1;
	/**
	 * Cleared in windowClosed, including when refresh() disposes the window, so show() never
	 * reuses a disposed window.
	 */
	private static NotificationsViewer thisWindow = null;
	private NotificationMonitor notifications = null;
	private final JButton tsr, csr, upload, backUp;

	/**
	 * Does nothing when there are no messages. Indexes below 1 become 1, and indexes above the
	 * count wrap to 1 in showMsg(). For example, show(0) opens message 1.
	 */
	public static void show(int index) {
		if (NotificationMonitor.getNotifications().getMessageCount() == 0)
			return;
		if (thisWindow == null) {
			thisWindow = new NotificationsViewer(NotificationMonitor.getNotifications().getMessages());
		} else {
			thisWindow.setVisible(true);
			thisWindow.toFront();
		}
		if (index < 1) index = 1;
		thisWindow.showMsg(index);
	}

	private NotificationsViewer(ArrayList<Notification> noteList) {
		super("Notifications");
		setLayout(new BorderLayout());
		setPreferredSize(new Dimension(800, 500));
		JButton previousButton, nextButton, deleteButton; 
		Box leftButtons = Box.createHorizontalBox();
		leftButtons.add(previousButton = new JButton(new AbstractAction("", PREVIOUS) {
			public void actionPerformed(ActionEvent e) {
				// From message 1 this asks for 0, which showMsg() wraps to the last message.
				showMsg(msgIndex - 1);
			}
		}));
		previousButton.setMnemonic('P');
		previousButton.setToolTipText("Previous message");
		leftButtons.add(Box.createHorizontalStrut(5));
		leftButtons.add(nextButton = new JButton(new AbstractAction("", NEXT) {
			public void actionPerformed(ActionEvent e) {
				showMsg(msgIndex + 1);
			}
		}));
		nextButton.setMnemonic('N');
		nextButton.setToolTipText("Next message");
		// Must be set before refresh() in the constructor, because refresh() reads the message
		// list from it.
		notifications = NotificationMonitor.getNotifications();
		notifications.addObserver(this);

		leftButtons.add(Box.createHorizontalStrut(5));
		leftButtons.add(countLabel);
		leftButtons.add(Box.createHorizontalStrut(5));

		leftButtons.add(deleteButton = new JButton(new AbstractAction("Delete", DELETE) {
			public void actionPerformed(ActionEvent e) {
				if(notifications == null) return;
				// CardLayout leaves only the shown card visible. Its name is the notification ID
				// set in refresh(), so that is the message deleted.
				for (Component comp : cardPanel.getComponents()) {
					if(comp.isVisible()) {
						notifications.deleteMessage(comp.getName());
						return;
					}
				}
			}
		}));
		deleteButton.setMnemonic('D');
		deleteButton.setToolTipText("Delete message");

		Box rightButtons = Box.createHorizontalBox();
		tsr = TechSupportFrame.getSendButton(null, "Request sent from notifications.");
		tsr.setText("Send Tech Support request");
		tsr.setIcon(SEND_TSR);
		tsr.setMnemonic('S');
		tsr.setToolTipText("Send system information and logs to T.O.V.A. tech support");
		rightButtons.add(tsr);

		csr = CustomerServiceFrame.getSendButton(null, "Request sent from notifications.");
		csr.setText("Reply");
		csr.setIcon(SEND_TSR);
		// Shares the 'S' mnemonic with the tech support button, but showMsg() always hides one of
		// the two.
		csr.setMnemonic('S');
		csr.setToolTipText("Send reply to T.O.V.A. customer service");
		rightButtons.add(csr);

		upload = Backup.getUploadButton("Upload backup", 'U');
		upload.setToolTipText("Back up database to the T.O.V.A. server");
		rightButtons.add(upload);

		backUp = Backup.getBackupButton(this);
		backUp.setMnemonic('B');
		backUp.setToolTipText("Back up the T.O.V.A. database to a file");
		rightButtons.add(backUp);

		JPanel buttonRow = new JPanel(new BorderLayout());
		buttonRow.add(leftButtons, BorderLayout.WEST);
		buttonRow.add(rightButtons, BorderLayout.EAST);
		add(buttonRow, BorderLayout.NORTH);
		add(cardPanel, BorderLayout.CENTER);

		// The window is not visible yet, so this only builds the cards. show() selects the message
		// after the constructor returns.
		refresh();
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent arg0) {
				super.windowActivated(arg0);
				revalidate();
			}
			@Override
			public void windowClosed(WindowEvent arg0) {
				// Also runs after refresh() disposes an empty window, so a later show() starts
				// fresh.
				notifications.deleteObserver(NotificationsViewer.this);
				thisWindow = null;
			}
		});
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	public void update(Observable obs, Object obj) {
		refresh();
	}
	
	/**
	 * Replaces every card on each notification. It then reshows the same position, which showMsg()
	 * wraps if the list shrank: on message 3 of 3, deleting it leaves 2, so 3 wraps to 1.
	 */
	private void refresh() {
		ArrayList<Notification> noteList = notifications.getMessages();
		if (noteList.size() > 0) {
			cardPanel.removeAll();
			for (Notification note : noteList) {
				// Subject and body are placed into the HTML unescaped, so any markup in them is
				// rendered.
				String html = "<html><b>" + note.getSubject() + "</b><br><br>" + note.getMessage();
				Component c = displayHTML(html);
				c.setName(note.getID());
				cardPanel.add(c, note.getID());
			}
			if(isVisible()) showMsg(msgIndex);
		} else {
			dispose();
		}
	}

	/**
	 * Renders the HTML in a read-only editor inside a scroll pane. The caret is set to 0 so a long
	 * message opens scrolled to the top.
	 */
	public Component displayHTML(String text) {
		JEditorPane ep = new JEditorPane();
		HTMLEditorKit html = new HTMLEditorKit();

		ep.setEditorKit(html);
		ep.setText(text);
		ep.setCaretPosition(0);
		ep.setEditable(false);

		JScrollPane sp = new JScrollPane(ep);
		JPanel p = new JPanel(new BorderLayout());
		p.add(sp, BorderLayout.CENTER);
		return p;
	}

	private void showMsg(int index) {
		int count = notifications.getMessageCount();
		// Wraps in both directions: with 4 messages, index 5 becomes 1 and index 0 becomes 4.
		if(index > count) index = 1;
		if(index < 1) index = count;
		msgIndex = index;
		Notification note = notifications.getMessages().get(index - 1);
		String id = note.getID();
		cl.show(cardPanel, id);
		// Each display flags the message as read, including reshows after a rebuild.
		notifications.flagMessageAsRead(id);
		countLabel.setText("Message " + index +" / " + count);
		backUp.setVisible(note.hasBackUp());
		csr.setVisible(note.hasCSR());
		// Reply is shown only when the message has the CSR flag. Otherwise the tech support button
		// is shown in its place.
		tsr.setVisible(!note.hasCSR());
		upload.setVisible(note.hasUpload());
	}
}
