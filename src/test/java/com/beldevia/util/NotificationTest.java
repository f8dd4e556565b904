/*
 * Covers the notification classes. Server text splits into headers and an HTML body. A note
 * without a subject still opens the notifications window. The viewer copes with an empty list.
 * Error observers see the new message. The window test reaches the private note list of the
 * Notifications singleton through reflection, so no server is needed.
 */
package com.beldevia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.beldevia.ui.AlertWindow;

import java.awt.Frame;
import java.lang.reflect.Field;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.beldevia.ui.NotificationsViewer;

public class NotificationTest {
  @Test
  public void serverBlockSplitsIntoHeadersAndHtmlBody() {
    // Lines starting with | are Name: value headers with trimmed values. Other lines are trimmed
    // and each ends in a br tag: "Please order" and "more credits." give the message below.
    Notification note = Notification.parseNotification(
        "|Message-Subject: Credits low \n|Message-ID: 42\n|Message-Type: URGENT\nPlease order\n  more credits. ");
    assertEquals("Credits low", note.getSubject());
    assertEquals("42", note.getID());
    assertEquals("URGENT", note.getType());
    assertEquals("Please order<br>more credits.<br>", note.getMessage());

    // Without headers the ID falls back to NO_ID_FOUND and the type stays null.
    Notification bare = Notification.parseNotification("Hello");
    assertEquals("NO_ID_FOUND", bare.getID());
    assertNull(bare.getType());
  }

  /** A note sent without a subject line still opens in the notifications window (needs a display). */
  @Test
  @SuppressWarnings("unchecked")
  public void windowOpensForNoteWithoutSubject() throws Exception {
    // The note list is private, so reflection is used to add a note directly.
    Field loaded = Notifications.class.getDeclaredField("noteList");
    loaded.setAccessible(true);
    ((List<Notification>) loaded.get(Notifications.getNotifications()))
        .add(Notification.parseNotification("|Message-ID: 43\n|Message-Type: NEWS\nHello"));
    SwingUtilities.invokeAndWait(() -> AlertWindow.show(1));
    boolean shown = false;
    // Scans every frame for a visible one titled Notifications.
    for (Frame f : Frame.getFrames())
      shown |= f.isVisible() && "Notifications".equals(f.getTitle());
    assertTrue(shown);
  }

  @Test(timeout = 30000)
  public void viewerOpensNothingWithoutNotifications() throws Exception {
    // Precondition: no messages are held, so the viewer is shown with nothing to list.
    assertEquals(0, NotificationMonitor.getNotifications().getMessageCount());
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        NotificationsViewer.show(0);
      }
    });
  }

  /** Observers told of an error read its own message, from both monitor kinds. */
  @Test
  public void errorObserversReadTheNewMessage() {
    final StatusMonitor status = new StatusMonitor() {};
    final Monitor monitor = new Monitor() {};
    final String[] seen = new String[2];
    // Each observer reads the last error when notified, so setErrorState must store the message
    // before it notifies.
    status.addObserver((o, arg) -> seen[0] = status.getLastError());
    monitor.addObserver((o, arg) -> seen[1] = monitor.getLastError());
    status.setErrorState("no network");
    monitor.setErrorState("no device");
    assertEquals("no network", seen[0]);
    assertEquals("no device", seen[1]);
  }
}
