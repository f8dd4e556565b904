/*
 * Stand-in for the vendor's support/backup upload servers (not reachable from here): a plain HTTP
 * server that takes the multipart POSTs of util.MultipartFileUpload, stores each posted part as a
 * file in a new folder per request, and answers as the client expects: HTTP 200 and a line, with
 * "FAILED!" when the request cannot be read and "REJECTED!" for a part it refuses (an empty part
 * name). Start: java -cp <classes> uploadserver.UploadServer [port, 8090] [folder, ./uploads];
 * point the program at it with -Dbeldevia.upload.url=http://localhost:8090/upload/
 */
package uploadserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UploadServer {
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final File folder;
    private final HttpServer server;
    private final AtomicInteger count = new AtomicInteger();

    public UploadServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** @return the port the server listens on */
    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File folder = new File(args.length > 1 ? args[1] : "uploads");
        UploadServer s = new UploadServer(port, folder);
        s.start();
        System.out.println("Upload server on http://localhost:" + s.getPort() + "/upload/ storing in "
                + folder.getAbsolutePath());
    }

    private void handle(HttpExchange ex) throws IOException {
        String answer;
        int status = 200;
        if (!"POST".equals(ex.getRequestMethod())) {
            status = 405;
            answer = "Only POST is accepted.";
        } else {
            answer = store(ex);
        }
        byte[] out = (answer + "\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String store(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (b < 0)
            return "FAILED! The request is not multipart/form-data.";
        String boundary = type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);

        File dir = new File(folder, String.format("request-%d-%03d", System.currentTimeMillis(), count.incrementAndGet()));
        int stored = 0, rejected = 0;
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break; // closing delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headersEnd < 0 || next < 0)
                return "FAILED! The request ends inside a part.";
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int contentEnd = next - 2; // CRLF before the delimiter
            Matcher name = NAME.matcher(headers);
            String partName = name.find() ? name.group(1) : "";
            Matcher file = FILENAME.matcher(headers);
            String fileName = file.find() ? new File(file.group(1)).getName() : "";
            String stem = new File(partName).getName();
            if (stem.isEmpty() || stem.startsWith(".")) {
                rejected++;
            } else {
                dir.mkdirs();
                String target = fileName.isEmpty() ? stem + ".txt" : stem + "-" + fileName;
                Files.write(new File(dir, target).toPath(),
                        java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, contentEnd)));
                stored++;
            }
            pos = next;
        }
        if (stored == 0 && rejected == 0)
            return "FAILED! The request holds no parts.";
        String query = ex.getRequestURI().getRawQuery();
        String line = "Received " + stored + " part(s)" + (query == null ? "" : " (" + query + ")") + " into " + dir.getName() + ".";
        System.out.println(line);
        return rejected == 0 ? line : line + "\nREJECTED! " + rejected + " part(s) without a usable name.";
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
