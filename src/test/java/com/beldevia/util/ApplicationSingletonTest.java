package com.beldevia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldevia.db.DB;
import com.beldevia.ui.UI;

import java.awt.Frame;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;

/** A second start hands its file to the running program (needs a display, e.g. xvfb-run). */
public class ApplicationSingletonTest {
  @Test(timeout = 60000)
  public void aConnectionThatSendsNothingLeavesTheHandOverWorking() throws Exception {
    UI.main(new String[0]);
    new Socket(InetAddress.getByName(null), 10356).close();
    File file = File.createTempFile("handed", ".tova");
    file.deleteOnExit();
    assertEquals(0, ApplicationSingleton.sendCommand(file.getAbsolutePath()));
    String title = "Open T.O.V.A. File - '" + file.getName() + "'";
    for (int i = 0; i < 100 && !shown(title); i++)
      Thread.sleep(100);
    assertTrue(shown(title));
    while (!DB.isReady()) // a database the JVM's end cuts off while it is made stays unopenable
      Thread.sleep(100);
  }

  static boolean shown(String title) {
    for (Frame frame : Frame.getFrames())
      if (frame.isVisible() && title.equals(frame.getTitle()))
        return true;
    return false;
  }
}
