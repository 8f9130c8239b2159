package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Internet Archive, which can't be reached here: serves the .sf2 files of one
 * folder on 127.0.0.1 as any item, through {@code /metadata/<item>} (the files' names and sizes as
 * JSON) and {@code /download/<item>/<name>}; anything else is 404.
 *
 * <p>Run: {@code java -cp target/classes standin.ArchiveServer <folder> [port]}, then start the
 * plug-in with {@code -Dcyvatix.midi.archive=http://127.0.0.1:<port>}.
 */
public final class ArchiveServer {

    private ArchiveServer() { }

    public static void main(String[] args) throws IOException {
        HttpServer s = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        System.out.println("Internet Archive stand-in on http://127.0.0.1:" + s.getAddress().getPort()
                + " serving " + args[0]);
    }

    /** Starts the server; port 0 takes a free one. */
    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", ex -> {
            try (ex) {
                serve(folder, ex);
            }
        });
        s.start();
        return s;
    }

    private static void serve(File folder, HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/", 4);
        File[] banks = folder.listFiles((d, n) -> n.toLowerCase().endsWith(".sf2"));
        if (parts.length == 3 && parts[1].equals("metadata") && banks != null) {
            StringBuilder json = new StringBuilder("{\"files\":[");
            for (int i = 0; i < banks.length; i++) {
                json.append(i > 0 ? "," : "").append("{\"name\":\"")
                        .append(banks[i].getName().replace("\\", "\\\\").replace("\"", "\\\""))
                        .append("\",\"size\":\"").append(banks[i].length()).append("\"}");
            }
            send(ex, json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        File f = parts.length == 4 && parts[1].equals("download") ? new File(folder, parts[3]) : null;
        if (f != null && f.isFile() && f.getParentFile().equals(folder)) {
            send(ex, Files.readAllBytes(f.toPath()));
        } else {
            ex.sendResponseHeaders(404, -1);
        }
    }

    private static void send(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
