/*
 * Posts a support request to a local upload server started fresh for each test in a new temporary
 * folder. A system property points MultipartFileUpload at that server. The test expects the
 * request to arrive there, not at the URL passed to upload. The property is cleared after each
 * test so later tests are unaffected.
 */
package com.beldevia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import uploadserver.UploadServer;

/** A support request posted through MultipartFileUpload arrives, part by part, at the upload server. */
public class MultipartFileUploadTest {
    private File folder;
    private UploadServer server;

    @Before
    public void startServer() throws Exception {
        folder = Files.createTempDirectory("uploads").toFile();
        // Port 0 lets the system pick a free port, which getPort then reports.
        server = new UploadServer(0, folder);
        server.start();
        System.setProperty(MultipartFileUpload.UPLOAD_URL_PROPERTY, "http://localhost:" + server.getPort() + "/upload/");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(MultipartFileUpload.UPLOAD_URL_PROPERTY);
    }

    @Test
    public void requestIsStoredByTheServer() throws Exception {
        File log = File.createTempFile("jui", ".log");
        Files.write(log.toPath(), "log line".getBytes(StandardCharsets.UTF_8));
        LinkedHashMap<String, String> text = new LinkedHashMap<String, String>();
        text.put("Basic information", "Name: Tester");
        LinkedHashMap<String, File> files = new LinkedHashMap<String, File>();
        files.put("JUI log", log);

        MultipartFileUpload upload = new MultipartFileUpload();
        // upload returns null in both tests, so isSucceeded is what tells success from refusal.
        assertNull(upload.upload("https://support.example/scripts/upload/?sn=20000", text, files));
        assertTrue(upload.isSucceeded());

        File[] requests = folder.listFiles();
        // One request becomes one folder on the server.
        assertEquals(1, requests.length);
        // A text part is stored under its name with spaces turned into underscores, plus .txt.
        assertEquals("Name: Tester", new String(Files.readAllBytes(new File(requests[0], "Basic_information.txt").toPath()), StandardCharsets.UTF_8));
        // A file part is stored as its part name, a dash, and the original file name.
        assertEquals("log line", new String(Files.readAllBytes(new File(requests[0], "JUI_log-" + log.getName()).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void refusedPartMarksTheRequestNotSucceeded() {
        LinkedHashMap<String, String> text = new LinkedHashMap<String, String>();
        // A part with an empty name is expected to be refused by the server.
        text.put("", "no name");
        MultipartFileUpload upload = new MultipartFileUpload();
        assertNull(upload.upload("https://support.example/scripts/upload/", text, null));
        assertFalse(upload.isSucceeded());
    }
}
