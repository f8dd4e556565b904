/*
 * Starts the whole program through its main method, as a user launch does, and checks the window
 * it opens and how a window answers the Ctrl+W shortcut. The tests run in name order and share the
 * one running program: the first launches it and waits for the database to be ready. The second
 * launches only if no main window exists yet. The find helper searches a component tree and is
 * also used by other UI tests.
 */
package com.beldevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.beldevia.db.DB;

import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Starts the program as a user does (needs a display, e.g. xvfb-run). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the program starts once a JVM, in the first test
public class StartTest {
  @Test(timeout = 60000)
  public void mainOpensTheMainWindowWithSubjectsAndSessionsTabs() throws Exception {
    UI.main(new String[0]);
    SubjectsFrame frame = SubjectsFrame.getMainWindow();
    assertNotNull(frame);
    assertTrue(frame.isVisible());
    final JTabbedPane[] tabs = new JTabbedPane[1];
    // The component tree is read on the event thread, where Swing expects it to be touched.
    SwingUtilities.invokeAndWait(() -> tabs[0] = find(frame.getContentPane(), JTabbedPane.class));
    assertNotNull(tabs[0]);
    // Exactly two tabs must be present.
    assertEquals(2, tabs[0].getTabCount());
    while (!DB.isReady()) // a database the JVM's end cuts off while it is made stays unopenable
      Thread.sleep(100);
  }

  @Test(timeout = 60000)
  public void menuShortcutWClosesTheFocusedWindowOnce() throws Exception {
    // Launching only when there is no main window lets this test also run alone, without starting
    // a second program in the same JVM.
    if (SubjectsFrame.getMainWindow() == null)
      UI.main(new String[0]);
    // The close operation does nothing and the listener only counts, so the frame stays open and
    // the count shows how many times a close was asked for.
    final JFrame other = new JFrame("other");
    final AtomicInteger closing = new AtomicInteger();
    SwingUtilities.invokeAndWait(() -> {
      other.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      other.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) { closing.incrementAndGet(); }
      });
      other.setSize(200, 100);
      other.setVisible(true);
    });
    // Keys typed by the Robot go to the focused window, so the shortcut is sent only once this
    // frame has focus.
    while (!other.isFocused())
      Thread.sleep(50);
    Robot robot = new Robot();
    robot.keyPress(KeyEvent.VK_CONTROL);
    robot.keyPress(KeyEvent.VK_W);
    robot.keyRelease(KeyEvent.VK_W);
    robot.keyRelease(KeyEvent.VK_CONTROL);
    // Waits until the key events have been processed, so the count below is final.
    robot.waitForIdle();
    // The frame ignores close requests, so it is disposed here.
    SwingUtilities.invokeAndWait(() -> other.dispose());
    assertEquals(1, closing.get()); // the key release closes nothing more
  }

  /**
   * Depth-first search that checks each child before descending into it and returns the first
   * component of the given type, or null if there is none.
   */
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
