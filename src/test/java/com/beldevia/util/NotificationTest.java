package com.beldevia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NotificationTest {
  @Test
  public void serverBlockSplitsIntoHeadersAndHtmlBody() {
    Notification note = Notification.parseNotification(
        "|Message-Subject: Credits low \n|Message-ID: 42\n|Message-Type: URGENT\nPlease order\n  more credits. ");
    assertEquals("Credits low", note.getSubject());
    assertEquals("42", note.getID());
    assertEquals("URGENT", note.getType());
    assertEquals("Please order<br>more credits.<br>", note.getMessage());

    Notification bare = Notification.parseNotification("Hello");
    assertEquals("NO_ID_FOUND", bare.getID());
    assertNull(bare.getType());
  }
}
