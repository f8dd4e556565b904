/*
 * Status pane that shows customer-service notifications from the shared NotificationMonitor. The
 * constructor registers this pane as an observer of the monitor and adds a View notifications
 * button that starts disabled. refresh passes the request to the monitor. update runs when the
 * monitor notifies its observers: it sets the status, then on the Swing event thread enables or
 * disables the button and writes status text based on the message count and monitor state.
 */
package com.beldevia.ui;

import com.beldevia.util.NotificationMonitor;
import com.beldevia.util.StatusCondition;

import java.awt.event.ActionEvent;
import java.util.Observable;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class NotificationsPane extends StatusPane {
   private static final Logger logger = Logger.getLogger(NotificationsPane.class);
   final JButton readBtn;
   private NotificationMonitor notes = null;

   public NotificationsPane() {
      super("Notifications");
      this.notes = NotificationMonitor.getNotifications();
      this.notes.addObserver(this);
      // The StatusPane settings button has no use in this pane.
      this.settingsButton.setEnabled(false);
      this.specificButtons.add(TPanel.wrap(this.readBtn = new JButton(new AbstractAction("View notifications") {
         public void actionPerformed(ActionEvent event) {
            NotificationsPane.this.viewMessage();
         }
      })));
      this.readBtn.setToolTipText("View all of your customer service notifications");
      this.readBtn.setEnabled(false);
      this.refreshButton.setToolTipText("Get messages from the server");
   }

   private void viewMessage() {
      // Opens the viewer at index 0.
      NotificationsViewer.show(0);
   }

   public void refresh() {
      this.notes.refresh();
   }

   public void update(Observable obs, Object obj) {
      // The state is read once and captured, so the text chosen later on the event thread matches
      // the status set here.
      final StatusCondition s = this.notes.getState();
      logger.debug("New update state - " + s.toString());
      // setStatus runs on the calling thread; only the button and text changes are deferred to the
      // event thread.
      this.setStatus(s.getStatus());
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            // The count is read when the Runnable runs, not when update was called.
            int count = NotificationsPane.this.notes.getMessageCount();
            if (count > 0) {
               NotificationsPane.this.readBtn.setEnabled(true);
               // A count of 1 gives "1 message" and a count of 3 gives "3 messages".
               NotificationsPane.this.setStatusText("You have " + count + " message" + (count > 1 ? "s" : "") + " from T.O.V.A. customer service.");
            } else {
               NotificationsPane.this.readBtn.setEnabled(false);
               // States are compared by identity with the monitor's constants. Any other state
               // with no messages shows the monitor's last error.
               if (s == NotificationMonitor.NO_MESSAGES) {
                  NotificationsPane.this.setStatusText("You have no messages.");
               } else if (s == NotificationMonitor.DISABLED) {
                  NotificationsPane.this.setStatusText("Notifications from T.O.V.A. customer service have been disabled.");
               } else {
                  NotificationsPane.this.setStatusText("<html><div style='text-align: center;'>" + NotificationsPane.this.notes.getLastError());
               }
            }

         }
      });
   }
}
