package com.beldevia.usbd;

import com.ftdichip.ftd2xx.FTD2xxException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * One worker that runs queued commands in order on a single connection, opened for the first
 * command and kept open until reset() or done(). A failure releases the connection and is handed to
 * the ExceptionHandler on the event thread.
 */
public class USBDThread {
  private static final Logger logger = Logger.getLogger(USBDThread.class);

  private final USBD.ExceptionHandler handler;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final AtomicReference<USBD> device = new AtomicReference<USBD>();

  public USBDThread(USBD.ExceptionHandler handler) {
    this.handler = handler;
  }

  /**
   * Returns at once; the command runs after those queued before it.
   */
  public void queue(final USBDCommand command) {
    try {
      worker.execute(new Runnable() {
        @Override
        public void run() {
          try {
            command.run(open(command));
          } catch (Exception e) {
            try {
              reset();
            } catch (Exception x) {
              logger.debug("Can't close device", x);
            }
            SwingUtilities.invokeLater(new LostConnectionTask(null, handler, e));
          }
        }
      });
    } catch (RejectedExecutionException e) {
      logger.debug("Command queued after done()", e);
    }
  }

  /**
   * Opens the connection the way USBD.queue does, unless it is already open. Only the worker
   * calls this.
   */
  private USBD open(USBDCommand command) throws Exception {
    USBD d = device.get();
    if (d == null) {
      d = new USBD();
      try {
        d.flushFIFOs();
        if (!(command instanceof BootloaderCommand))
          USBD.checkFirmware(d);
      } catch (Exception e) {
        d.close();
        throw e;
      }
      device.set(d);
    }
    return d;
  }

  /**
   * Release the connection; the next command opens a new one.
   */
  public void reset() throws FTD2xxException {
    USBD d = device.getAndSet(null);
    if (d != null)
      d.close();
  }

  /**
   * Lets the queued commands finish, then releases the connection. Later calls do nothing.
   */
  public synchronized void done() {
    if (worker.isShutdown())
      return;
    worker.execute(new Runnable() {
      @Override
      public void run() {
        try {
          reset();
        } catch (Exception e) {
          logger.debug("Can't close device", e);
        }
      }
    });
    worker.shutdown();
  }
}
