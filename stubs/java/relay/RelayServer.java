// Stand-in for the notice relay server (notify-relay.example:7000), which can't be had here: a
// small HTTP server on loopback that answers the app's three calls from a plain data file
// (stubs/relay-data.txt) and delivers each notice by printing and keeping it. The app reaches it
// as its HTTP proxy (http.proxyHost/http.proxyPort), so the app's URLs stay as written. It reads
// requests itself because the app's queries carry raw characters (a backslash, a bare %) that
// the JDK's HttpServer refuses.
package relay;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelayServer implements Closeable {
    /** company -> the JSON answer of access/v1: its ["gps","ibeacon"] flags. */
    private final Map<String, String> access = new HashMap<>();
    /** company and group -> the JSON answer of ibeacon/v1: the group's beacon ids. */
    private final Map<List<String>, String> beacons = new HashMap<>();
    private final List<String> notices = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket socket;

    public RelayServer(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s*\\|\\s*");
            if (fields[0].equals("access")) {
                access.put(fields[1], json(fields[2], fields[3]));
            } else if (fields[0].equals("ibeacon")) {
                beacons.put(List.of(fields[1], fields[2]), json(fields.length > 3 ? fields[3].split("\\s*,\\s*") : new String[0]));
            }
        }
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "relay");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** The notices delivered so far, each as "company / group: message". */
    public List<String> getNotices() {
        return notices;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                String requestLine = in.readLine();
                for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                    // headers carry nothing that the relay needs
                }
                String answer = requestLine == null ? null : answer(requestLine.split(" ")[1]);
                byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
                OutputStream out = client.getOutputStream();
                out.write(((answer == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK")
                        + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(body);
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** The answer to a request for target (as a proxy gets it: http://host:port/path?query), or null for 404. */
    private String answer(String target) {
        int pathStart = target.startsWith("http://") ? target.indexOf('/', "http://".length()) : 0;
        int queryStart = target.indexOf('?');
        String path = target.substring(Math.max(pathStart, 0), queryStart < 0 ? target.length() : queryStart);
        Map<String, String> query = new HashMap<>();
        if (queryStart >= 0) {
            for (String pair : target.substring(queryStart + 1).split("&")) {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        String company = query.get("company");
        switch (path) {
            case "/access/v1/index.php":
                return access.get(company);
            case "/ibeacon/v1/index.php":
                return beacons.get(List.of(String.valueOf(company), String.valueOf(query.get("group"))));
            case "/linenotify/v2/index.php":
                if (!access.containsKey(company)) {
                    return null;
                }
                String notice = company + " / " + query.get("group") + ": " + query.get("message");
                System.out.println("relay notice: " + notice);
                notices.add(notice);
                return "{\"status\":200}";
            default:
                return null;
        }
    }

    /** Decodes %XX escapes into UTF-8 text; anything else, a bare % or a plus too, stays as it is. */
    private static String decode(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length()
                    && Character.digit(text.charAt(i + 1), 16) >= 0 && Character.digit(text.charAt(i + 2), 16) >= 0) {
                bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] raw = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                bytes.write(raw, 0, raw.length);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String json(String... values) {
        StringBuilder json = new StringBuilder("[");
        for (String value : values) {
            json.append(json.length() > 1 ? "," : "").append('"').append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return json.append(']').toString();
    }
}
