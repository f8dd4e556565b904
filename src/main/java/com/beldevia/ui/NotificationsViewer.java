/*
 * Shows the notification monitor's messages in one shared window, with one message per card in a
 * CardLayout, previous/next buttons that wrap around, a position label and a delete button. show()
 * either opens the window or brings the existing one forward, and then selects a message. The
 * constructor registers the window as an observer of the monitor, so each update call rebuilds all
 * the cards through refresh(). Showing a message flags it as read in the monitor. The window
 * disposes itself when the list becomes empty, and closing it clears the shared reference and
 * unregisters the observer.
 */
package com.beldevia.ui;

import com.beldevia.util.Notification;
import com.beldevia.util.NotificationMonitor;
import com.beldevia.util.StatusListener;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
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
	private final static Logger logger = Logger.getLogger(NotificationsViewer.class);
	protected static final Icon PREVIOUS = new ImageIcon(
			NotificationsPane.class.getResource("Blue Arrow Left 48 h p8.png"));
	protected static final Icon NEXT = new ImageIcon(
			NotificationsPane.class.getResource("Blue Arrow Right 48 h p8.png"));
	protected static final Icon DELETE = new ImageIcon(
			NotificationsPane.class.getResource("Delete Email 48 h p8.png"));
	protected static final Icon CLOSE = new ImageIcon(
			NotificationsPane.class.getResource("Close X Red 48 h p.png"));
	protected final CardLayout cardLayout = new CardLayout();
	protected final JPanel cardPanel = new JPanel(cardLayout);
	/**
	 * Placeholder text until the first showMsg call replaces it.
	 */
	private JLabel msgLabel = new JLabel("1 / 0");
	/**
	 * One-based position of the shown message. The previous/next buttons step from it, and
	 * refresh() shows it again after rebuilding the cards.
	 */
	private int msgIndex = 1;
	/**
	 * The single open window, or null when none is open; it is set in show() and cleared in
	 * windowClosed.
	 */
	private static NotificationsViewer thisWindow = null;
	private NotificationMonitor notifications = null; // The model
	
	public static void show(int index) {		
		// With no messages no window opens, so showMsg is never asked to index an empty list from
		// here.
		if (NotificationMonitor.getNotifications().getMessageCount() == 0)
			return;
		if (thisWindow == null) {
			// The constructor makes the new window visible itself, so only an existing window
			// needs setVisible and toFront.
			thisWindow = new NotificationsViewer(NotificationMonitor.getNotifications().getMessages());
		} else {
			thisWindow.setVisible(true);
			thisWindow.toFront();
		}
		
		if (index < 1) // treat invalid index as 1 for display purposes
			index = 1;
		
		// An index above the count wraps to 1 inside showMsg; for example, show(9) with 3 messages
		// shows message 1.
		thisWindow.showMsg(index);
	}
	
	private NotificationsViewer(ArrayList<Notification> noteList) {
		super("Notifications");
		setLayout(new BorderLayout());
		setPreferredSize(new Dimension(700, 500));
		
		JButton button;
		
		Box leftButtons = Box.createHorizontalBox();
		leftButtons.add(button = new JButton(new AbstractAction(
				"", PREVIOUS) {
			public void actionPerformed(ActionEvent e) {
				showMsg(msgIndex - 1);
			}
		}));
		button.setMnemonic(KeyEvent.VK_P);
		button.setToolTipText("Previous message");
		leftButtons.add(Box.createHorizontalStrut(5));
		leftButtons.add(button = new JButton(new AbstractAction(
				"", NEXT) {
			public void actionPerformed(ActionEvent e) {
				showMsg(msgIndex + 1);
			}
		}));
		button.setMnemonic(KeyEvent.VK_N);
		button.setToolTipText("Next message");
		
		notifications = NotificationMonitor.getNotifications();
		notifications.addObserver(this);

		leftButtons.add(Box.createHorizontalStrut(5));
		leftButtons.add(msgLabel);
		leftButtons.add(Box.createHorizontalStrut(5));

		leftButtons.add(button = new JButton(new AbstractAction(
				"", DELETE) {
			public void actionPerformed(ActionEvent e) {
				if (notifications == null)
					return;
				// CardLayout keeps only the shown card visible, and each card is named with its
				// notification ID, so this deletes the displayed message. Any update call the
				// monitor then makes rebuilds the cards.
				for (Component comp: cardPanel.getComponents()) {
					if (comp.isVisible()) {
						notifications.deleteMessage(comp.getName());
						return;
					}
				}
			}
		}));
		button.setMnemonic(KeyEvent.VK_D);
		button.setToolTipText("Delete message");

		JPanel buttonRow = new JPanel(new BorderLayout());
		buttonRow.add(leftButtons, BorderLayout.WEST);
		add(buttonRow, BorderLayout.NORTH);

		add(cardPanel, BorderLayout.CENTER);
		
		// This runs before setVisible, so refresh builds the cards but skips showMsg. The first
		// card stays shown until show() selects the requested index.
		refresh();
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e){
				super.windowActivated(e);
				revalidate();
			}
			@Override
			public void windowClosed(WindowEvent e) {
				thisWindow = null; // so show() will open a new window when last one closed
				notifications.deleteObserver(NotificationsViewer.this);
			}
		});
		// Disposing rather than hiding makes windowClosed fire, which resets thisWindow and
		// removes the observer.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
	
	@Override
	public void update(Observable o, Object arg) {
		refresh();
	}

	private void refresh() {
		// Every card is discarded and rebuilt from the current list, keyed by notification ID, so
		// deleted messages disappear and new ones appear in list order.
		ArrayList<Notification> noteList = notifications.getMessages();
		if (noteList.size() > 0) {
			cardPanel.removeAll();
			for (Notification note: noteList) {
				StringBuilder html = new StringBuilder("<html>");
				// The subject is bolded above the message body, and both go into the HTML text as
				// given.
				html.append("<b>").append(note.getSubject()).append("</b><br><br>");
				html.append(note.getMessage());
				Component card = displayHTML(html.toString());
				card.setName(note.getID());
				cardPanel.add(card, note.getID());
			}

			// Shows the same position again. If the list has shrunk below it, showMsg wraps; for
			// example, index 3 after one delete from a 3-message list shows message 1.
			if (isVisible()) {
				showMsg(msgIndex);
			}
			
		} else {
			// An empty list closes the window, and disposing fires windowClosed, which clears
			// thisWindow and stops observing.
			dispose();
		}
	}

	/**
	 * Wraps the HTML in a read-only editor inside a scroll pane. The caret is moved to 0 so the
	 * pane opens scrolled to the top.
	 */
	public Component displayHTML(String text) {
        JEditorPane editor = new JEditorPane();
        HTMLEditorKit kit = new HTMLEditorKit();
        editor.setEditorKit(kit);
        editor.setText(text);
        editor.setCaretPosition(0);
        editor.setEditable(false);
        JScrollPane scroll = new JScrollPane(editor);
        
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(scroll, BorderLayout.CENTER);
        
        return panel;
    }
	
	/**
	 * Wraps the index at either end, shows the card named with that message's ID, flags it as read
	 * and updates the label. For example, index 0 with 4 messages becomes 4, and the label reads
	 * "Message 4 / 4".
	 */
	private void showMsg(int index) {
		int count = notifications.getMessageCount();
		
		// Wrap around past either end of the message list.
		if (index > count)
			index = 1;
		if (index < 1)
			index = count;
		
		msgIndex = index;
		// Converts the one-based position to the list's zero-based index.
		String id = notifications.getMessages().get(index - 1).getID();
		cardLayout.show(cardPanel, id);
		notifications.flagMessageAsRead(id);
		msgLabel.setText("Message " + index + " / " + count);
	}
}
