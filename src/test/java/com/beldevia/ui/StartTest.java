package com.beldevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Starts the program as a user does (needs a display, e.g. xvfb-run). */
public class StartTest {
  @Test
  public void mainOpensTheMainWindowWithSubjectsAndSessionsTabs() throws Exception {
    UI.main(new String[0]);
    SubjectsFrame frame = SubjectsFrame.getMainWindow();
    assertNotNull(frame);
    assertTrue(frame.isVisible());
    final JTabbedPane[] tabs = new JTabbedPane[1];
    SwingUtilities.invokeAndWait(() -> tabs[0] = find(frame.getContentPane(), JTabbedPane.class));
    assertNotNull(tabs[0]);
    assertEquals(2, tabs[0].getTabCount());
  }

  static <T> T find(Container c, Class<T> type) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child))
        return type.cast(child);
      if (child instanceof Container) {
        T found = find((Container) child, type);
        if (found != null)
          return found;
      }
    }
    return null;
  }
}
