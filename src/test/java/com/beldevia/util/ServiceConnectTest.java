/*
 * Runs the booter and the service client against a small service on loopback that records each
 * command it receives. The static block points Java preferences at a fresh temporary directory
 * when the class loads, so the port and enable settings the tests write land there. Before each
 * test, a thread accepts connections and reads one line from each. It answers PREPARED to the
 * command PREPARED and SUCCESSFUL to anything else. Closing the server socket after each test ends
 * that thread.
 */
package com.beldevia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldevia.data.AdminPrefs;
import com.beldevia.data.SystemPrefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The PTE activation service protocol against a small service on loopback; the port setting
 * points the client at it. The booter shows its wait dialog, so this runs under xvfb-run.
 */
public class ServiceConnectTest {
  static {
    try {
      String root = Files.createTempDirectory("prefs").toString();
      // The file-based preferences store looks for system preferences in .systemPrefs under the
      // system root, so the folder is created before anything writes system settings.
      new File(root, ".systemPrefs").mkdir();
      System.setProperty("java.util.prefs.systemRoot", root);
      System.setProperty("java.util.prefs.userRoot", root);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private ServerSocket server;
  private Thread acceptor;
  /**
   * The acceptor thread adds to this list while the test thread reads it, so it needs a
   * thread-safe list.
   */
  private final List<String> received = new CopyOnWriteArrayList<String>();

  @Before
  public void startService() throws Exception {
    // Port 0 lets the system choose a free port, and binding to loopback keeps the service local;
    // the chosen port is read back below.
    server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    acceptor = new Thread() {
      public void run() {
        try {
          // The loop ends only through an exception: closing the server makes the blocked accept
          // throw, and the outer catch lets the thread finish.
          while (true) {
            // Each connection carries one command line and one reply, and is closed after the
            // reply.
            try (Socket s = server.accept()) {
              String command = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
              received.add(command);
              new PrintWriter(s.getOutputStream(), true).println(command.equals("PREPARED") ? PTEBooter.PREPARED : PTEBooter.SUCCESSFUL);
            }
          }
        } catch (Exception closed) {
        }
      }
    };
    acceptor.start();
    AdminPrefs.getPrefs().setTOPASPort(server.getLocalPort());
    SystemPrefs.get().setServiceEnabled(true);
  }

  @After
  public void stopService() throws Exception {
    server.close();
  }

  @Test(timeout = 30000) // a failure opens a modal error dialog
  public void booterSendsEachCommandAndReadsTheReply() {
    ServiceBooter booter = new ServiceBooter(null);
    assertTrue(booter.prepare());
    assertTrue(booter.setupBootMenu());
    assertEquals(PTEBooter.PREPARED, booter.getPreparedState(false));
    assertTrue(booter.cleanUp());
    booter.reboot();
    // Each booter call above makes its own connection, so the list holds one command per call, in
    // call order; getPreparedState sends PREPARED.
    assertEquals(Arrays.asList("PREPARE", "BOOTMENU", "PREPARED", "CLEANUP", "REBOOT"), received);
    assertEquals(PTEBooter.PREPARED, new ServiceConnect().sendCommand("PREPARED"));
  }

  @Test
  public void unreachableServiceIsReportedAsConnectionFailure() throws Exception {
    // The join waits until accept has thrown, so the next connect is refused.
    server.close();
    acceptor.join(); // the socket is released only when its blocked accept returns
    // A refused connection comes back as text starting with IO_ERROR, not as an exception.
    assertTrue(new ServiceConnect().sendCommand("PREPARED").startsWith(ServiceConnect.IO_ERROR));
    // the text the wait dialog retries on
    String response = ServiceMonitor.sendCommand("PREPARED");
    assertTrue(response.startsWith(ServiceMonitor.CONNECT_FAILED));
    assertTrue(response.contains(ServiceMonitor.IO_ERROR));
  }

  @Test
  public void serviceErrorShowsItsOwnMessage() {
    final ServiceMonitor service = ServiceMonitor.getService();
    final List<String> shown = new ArrayList<String>();
    // The observer reads getLastError during notification, so the test passes only if
    // setErrorState stores the message before it notifies observers.
    Observer pane = (o, state) -> shown.add(service.getLastError());
    service.addObserver(pane);
    service.setErrorState("ERROR - the boot menu could not be written");
    // The monitor is shared through getService, so the observer is removed to keep it from
    // outliving this test.
    service.deleteObserver(pane);
    assertEquals(Arrays.asList("ERROR - the boot menu could not be written"), shown);
  }
}
