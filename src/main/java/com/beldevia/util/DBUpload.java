/*
 * Uploads a backup file to a server endpoint on a background thread, adding the last serial number
 * as a query parameter. On success it deletes the local file and calls the optional callback; on
 * failure it passes the exception to the callback instead. Either way the result message is stored
 * in shared or per-user preferences. A shared counter tracks uploads in flight, and when the last
 * one finishes successfully the network backups are queued for upload on the Swing thread.
 */
package com.beldevia.util;

import com.beldevia.data.AdminPrefs;
import com.beldevia.data.Prefs;
import com.beldevia.data.SystemPrefs;
import com.beldevia.ui.BetterDone;

import java.io.File;
import java.util.LinkedHashMap;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class DBUpload {
    static final Logger logger = Logger.getLogger(DBUpload.class);
    private static final String BACKUP_URL = "https://tools.vendor.example/backup/upload";
    private static final String DELETION_URL = "https://tools.vendor.example/backup/deletion_upload";
    public final static StatusCondition RECHECK = new StatusCondition(StatusListener.Status.ALL_GOOD);

    /**
     * Uploads started but not yet finished; read and written only under the DBUpload.class lock.
     */
    static int uploading =0;

    private static void startUpload(final File file, final String url, final BetterDone done) {
        final LinkedHashMap<String,File> filePieces = new LinkedHashMap<String,File>();
        filePieces.put(file.getName(),file);

        // Counted on the caller's thread before the thread starts, so two calls made back to back
        // both count before either upload can end.
        synchronized (DBUpload.class) {
            ++uploading;
        }
        new Thread("upload-backup") {
            public void run() {
                String sendURL = url+"?sn="+Prefs.getPrefs().getLastSerialNumber();
                MultipartFileUpload m = new MultipartFileUpload();
                logger.debug("Contacting the server at '" + sendURL +"'");

                final Exception uploadFailure = m.upload(sendURL,
                                                         new LinkedHashMap<String,String>(),
                                                         filePieces);
                String response = m.getResponse();
                String msg; 
                if (m.isSucceeded()) {
                    msg = "Backup upload succeeded.";
                    logger.info(response);

                    // A failed delete is only logged, and the upload still counts as succeeded.
                    logger.debug("Deleting net backup - '" + file.getAbsolutePath() + "'");
                    if (!file.delete())
                        logger.warn("Could not delete net backup - '" + file.getAbsolutePath() + "'");
                    
                    if (done!=null){
                        done.doneAction();
                    }
                } else {
                    msg = uploadFailure.getMessage();
                    logger.error(response, uploadFailure);
                    
                    if (done!=null){
                        done.doneAction(uploadFailure);
                    }
                }
                
                logger.info("Backup upload message - '"+msg+"'");
                // Shared databases keep the result in system prefs, flushed at once; otherwise it
                // goes to the user's prefs.
                if (AdminPrefs.getPrefs().isSharedDB()){
                    SystemPrefs.get().setUploadResults(msg);
                    SystemPrefs.get().flush();
                } else {
                    Prefs.getPrefs().setUploadResults(msg);
                }
                
                Backup.refresh();
                // If this was the last backup in the queue to be uploaded,
                // then attempt to upload the network backups.
                final boolean last;
                synchronized (DBUpload.class) {
                    // Decrement and test happen in one locked step, so only one thread sees zero:
                    // with two uploads, the first to end leaves 1 and the second leaves 0.
                    last = --uploading == 0;
                }
                // If the last upload to finish failed, network backups are not started even when
                // earlier uploads succeeded.
                if (last && m.isSucceeded())
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            Backup.uploadNetworkBackups();
                        }
                    });
            }
        }.start();
    }

    public static void uploadBackup(File file, BetterDone done) {
        startUpload(file, BACKUP_URL, done);
    }

    /**
     * Uploads the given backup to the server's deletion endpoint.
     *
     * @param file The backup file to send.
     */
    public static void deleteBackup(File file) {
        startUpload(file, DELETION_URL, null);
    }
}
