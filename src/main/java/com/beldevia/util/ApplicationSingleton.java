/*
 * Keeps one running copy of the program per machine by binding a fixed loopback port. A later copy
 * that cannot bind sends a file path or "terminate" over that port, then exits. The first copy
 * runs a listener thread that reads one line per connection and hands paths to the Swing event
 * thread for import. The static fileToLoad is shared state: setFileToLoad must run before the
 * constructor so that a second copy knows what to forward.
 */
package com.beldevia.util;

import com.beldevia.ui.ErrorDialog;
import com.beldevia.ui.OpenTovaFile;
import com.beldevia.ui.TButton;
import com.beldevia.ui.TOptionPane;
import com.beldevia.ui.UI;

import java.awt.Dialog;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class ApplicationSingleton {
    private static final Logger logger = Logger.getLogger(ApplicationSingleton.class);
    /**
     * Both the listener and sendCommand use this port, so they must agree on it.
     */
    private static final int PORT = 10356;
    /**
     * Set by setFileToLoad and read both by the constructor's bind-failure branch and by
     * importThisFile.
     */
    private static File fileToLoad = null;
    private ServerSocket serverSocket;

    public ApplicationSingleton() {
        tryToBeTheSingleton();
    }

    private void tryToBeTheSingleton() {
        // The thread is built before the socket exists but is started only after binding succeeds,
        // since run reads the serverSocket field.
        Thread t = new Thread(new Runnable() {
            public void run() {
                while(true) {
                    Socket clientSocket = null;
                    try {
                        // accept blocks until another copy connects; if it fails, the thread ends
                        // and no further commands are received.
                        clientSocket = serverSocket.accept();
                    } catch (IOException e) {
                        logger.warn("Failed to accept filename from other app instance.", e);
                        return;
                    }
                    try {
                        BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                        // Only the first line of each connection is read; an empty connection
                        // gives null and is skipped, and the finally block still closes the
                        // socket.
                        final String command = in.readLine();
                        if(command == null) continue;
                        // The exit status 1 here ends the old copy when a new copy chooses
                        // Restart.
                        if(command.equals("terminate")) System.exit(1);
                        // The path is passed to the event thread because the import and dialogs
                        // work with Swing components.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                ApplicationSingleton.setFileToLoad(command);
                                if(UI.isImportingMode()) {
                                    ApplicationSingleton.importThisFile();
                                } else {
                                    TOptionPane.showMessageDialog(
                                        "T.O.V.A. export files cannot be imported in configuration modes.",
                                        "Cannot import"
                                    );
                                }
                            }
                        });
                    } catch (IOException e) {
                        // A read failure ends the listener thread after finally closes this
                        // connection.
                        logger.warn("Failed to read file passed from other application instance.");
                        return;
                    } finally {
                        try {
                            clientSocket.close();
                        } catch (IOException e) {
                            logger.warn("Failed to close connection from other app instance.", e);
                        }
                    }
                }
            }
        });
        try {
            // The port is bound on the loopback address with a backlog of 10. IOException means
            // another copy already holds it.
            serverSocket = new ServerSocket(PORT, 10, InetAddress.getByName(null));
            t.start();
        } catch (UnknownHostException e) {
            // The copy carries on, showing the error, with no listener thread started.
            new ErrorDialog(e);
        } catch (IOException ex) {
            // another instance already holds the port
            int exitCode = 1;
            // With no file to forward, a copy in startup mode exits with status 1 at once.
            // Otherwise the user picks OK, which exits, or Restart.
            if(fileToLoad == null) {
                if ( ! UI.isStartupMode()) {
                    char result = TOptionPane.showOptionDialog(
                        "The T.O.V.A. application is already running.\n\n"
                            + "If it does not appear accessible, "
                            + "you can restart the application.",
                        "T.O.V.A. is running",
                        new TButton[] { new TButton("OK", 'o'), new TButton("Restart", 'r') },
                        'o',
                        'o',
                        Dialog.ModalityType.DOCUMENT_MODAL
                    );
                    if(result == 'r') {
                        // A status of 0 only means the line was delivered. If the old copy has not
                        // released the port yet, the retry fails and the dialog appears again.
                        exitCode = sendCommand("terminate");
                        if(exitCode == 0) {
                            TOptionPane.showMessageDialog(
                                null,
                                "The inaccessible T.O.V.A. instance has been terminated. "
                                + "The application will now restart.",
                                "Restarting the T.O.V.A.",
                                Dialog.ModalityType.DOCUMENT_MODAL
                            );
                            // just try again
                            tryToBeTheSingleton();
                            return;
                        }
                    }
                }
            } else if(!fileToLoad.exists()) {
                // A missing file is reported and this copy exits with status 1. An existing file's
                // absolute path is forwarded, and the send result becomes the exit status.
                JOptionPane.showMessageDialog(null,
                    "The file you tried to import, '" + fileToLoad.getAbsolutePath() + "', could not be found.",
                    "T.O.V.A.", JOptionPane.INFORMATION_MESSAGE);
            } else {
                // get rid of this instance of the program, but give the existing one the filename so that it can be imported right away
                exitCode = sendCommand(fileToLoad.getAbsolutePath());
            }
            // otherwise just terminate
            System.exit(exitCode);
        }
    }

    /**
     * Opens one loopback connection, writes the command as a single line and closes it. Returns 0
     * on success and 1 on any connection failure, for use as an exit status.
     */
    public static int sendCommand(String command) {
        try {
            Socket serverSocket = new Socket(InetAddress.getByName(null), PORT);
            // send the command
            PrintWriter out = new PrintWriter(serverSocket.getOutputStream(), true);
            // The autoflushing println sends the line with its newline before close, and the
            // listener's readLine waits for that newline.
            out.println(command);
            out.close();
            serverSocket.close();
            return 0;
        } catch (UnknownHostException e) {
            logger.warn("Could not recognize localhost", e);
        } catch (IOException e) {
            logger.warn("Could not get connection to localhost?", e);
        }
        return 1;
    }

    /**
     * new File throws only for a null name, so false means fileName was null and fileToLoad keeps
     * its old value.
     */
    public static boolean setFileToLoad(String fileName) {
        try {
            fileToLoad = new File(fileName);
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Opens the file handed to this instance, if any; says whether there was one.
     */
    public static boolean importThisFile() {
        if(fileToLoad == null) return false;
        // fileToLoad is not cleared, so calling this again opens the same file again.
        new OpenTovaFile(fileToLoad);
        return true;
    }

    /**
     * A file the operating system hands over is imported on the event thread, once the window
     * events queued before it have run.
     */
    public static void deferImportFile(final String fileName) {
        // The path is stored now so that the deferred importThisFile sees it.
        setFileToLoad(fileName);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                importThisFile();
            }
        });
    }
}
