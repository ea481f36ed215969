/*
 * Stand-in for the account server's photo upload that utils.ImageUploader posts to
 * (<the page's base URL>/upload, a multipart form with the fields type, param, arg and the JPEG
 * as file). Plain HTTP on 127.0.0.1 and a free port; SjkhMainActivity's beldaviaUrl extra points
 * at it. It stores each photo in its folder as <type>.jpg with the fields it came with, and answers
 * {"code":"0","type":...,"name":...,"size":...}; a form without a JPEG gets 400 and code "-1".
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UploadServer {

    /** One stored upload: its form fields and the file it was saved to. */
    public static class Upload {
        public final Map<String, String> fields = new HashMap<>();
        public File file;
    }

    public final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final File folder;
    private final HttpServer server;

    public UploadServer(File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", this::handle);
        server.start();
    }

    /** The base URL to give as beldaviaUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = contentType.indexOf("boundary=");
        byte[] body = exchange.getRequestBody().readAllBytes();
        Upload upload = new Upload();
        byte[] jpeg = null;
        if ("POST".equals(exchange.getRequestMethod()) && at > 0) {
            // ISO-8859-1 keeps each byte as one char, so the file's bytes come back unchanged
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + contentType.substring(at + 9).trim())) {
                int split = part.indexOf("\r\n\r\n");
                int name = part.indexOf("name=\"");
                if (split < 0 || name < 0 || name > split) {
                    continue;
                }
                String field = part.substring(name + 6, part.indexOf('"', name + 6));
                byte[] value = part.substring(split + 4, part.lastIndexOf("\r\n")).getBytes(StandardCharsets.ISO_8859_1);
                if ("file".equals(field)) {
                    jpeg = value;
                } else {
                    upload.fields.put(field, new String(value, StandardCharsets.UTF_8));
                }
            }
        }
        String answer;
        int status;
        if (jpeg != null && jpeg.length > 2 && (jpeg[0] & 0xFF) == 0xFF && (jpeg[1] & 0xFF) == 0xD8) {
            upload.file = new File(folder, upload.fields.get("type") + ".jpg");
            Files.write(upload.file.toPath(), jpeg);
            uploads.add(upload);
            status = 200;
            answer = "{\"code\":\"0\",\"type\":\"" + upload.fields.get("type") + "\",\"name\":\""
                    + upload.file.getName() + "\",\"size\":" + jpeg.length + "}";
        } else {
            status = 400;
            answer = "{\"code\":\"-1\",\"msg\":\"no jpeg\"}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }
}
