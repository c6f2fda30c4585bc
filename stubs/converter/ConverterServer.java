// Stand-in for the online video-to-GIF converter that packs.StickerDownloadTask talks to: a loopback HTTP server driven by a parts table.
package converter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves on 127.0.0.1 at the port of the table's upload url (parts[3]), on the paths the table
 * names. Its own table layout: 0 file field, 1 media type, 2 note field, 3 upload url, 4 POST,
 * 5/6 header, 7 value marker (7 chars), 8 form end, 9 file name prefix, 10 attribute after a value,
 * 11 url field, 12 type field, 13 convert field, 14 output type, 15 action suffix, 16 result marker
 * (4 chars), 17 result end, 18 duration marker (19 chars), 19/20/21 end of a duration in s/ms/ks,
 * 22 cut page url, 23 GET, 24 cut form marker, 25 type marker (10 chars), 26 cut field, 27/28
 * length field and value, 29 cut url, 30 download url, 31 quality url, 32 quality field,
 * 33 quality value field. It keeps the uploaded bytes and returns them as every result: an upload
 * is converted as it is and reported as lasting `seconds`; a cut of a file lasts half as long as
 * that file, never below `shortestCut`; a quality answer reports the file's duration times
 * quality / 100. Durations are written in `unit` (s, ms or ks).
 */
public class ConverterServer {

    private final String[] parts;
    private final double seconds, shortestCut;
    private final String unit;
    private final HttpServer server;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Double> durations = new HashMap<>();
    public int requests;

    public ConverterServer(String table, double seconds, double shortestCut, String unit) throws IOException {
        this.parts = table.split("♥");
        this.seconds = seconds;
        this.shortestCut = shortestCut;
        this.unit = unit;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(parts[3]).getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Serves until the process ends: args are the file holding the table, the seconds an upload
     * lasts, the shortest cut and the unit.
     */
    public static void main(String[] args) throws IOException {
        String table = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8).trim();
        new ConverterServer(table, Double.parseDouble(args[1]), Double.parseDouble(args[2]), args[3]);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        requests++;
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, String> form = parseForm(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        String answer;
        if (url.equals(parts[3])) {
            String upload = form.get(parts[0]);
            String name = store(upload.getBytes(StandardCharsets.ISO_8859_1), parts[1].substring(parts[1].indexOf('/') + 1), seconds);
            answer = "<form>" + field(name, parts[11]) + field(typeOf(name), parts[12]) + parts[8];
        } else if (url.startsWith(parts[3] + "/") && form.get(parts[13]) != null) {
            String source = form.get(parts[11]);
            answer = result(store(files.get(source), form.get(parts[13]), durations.get(source)));
        } else if (url.startsWith(parts[29]) && form.get(parts[26]) != null) {
            String source = form.get(parts[11]);
            double cut = Math.max(shortestCut, durations.get(source) / 2);
            answer = result(store(files.get(source), form.get(parts[26]), cut));
        } else if (url.startsWith(parts[31]) && form.get(parts[32]) != null) {
            String source = form.get(parts[11]);
            double reported = durations.get(source) * Integer.parseInt(form.get(parts[33])) / 100;
            answer = result(store(files.get(source), form.get(parts[32]), reported));
        } else if (url.startsWith(parts[30]) && files.containsKey(url.substring(parts[30].length()))) {
            send(exchange, 200, files.get(url.substring(parts[30].length())));
            return;
        } else if ((url.startsWith(parts[22]) || url.startsWith(parts[31])) && files.containsKey(url.substring(url.lastIndexOf('/') + 1))) {
            String source = url.substring(url.lastIndexOf('/') + 1);
            answer = "<h1>" + source + "</h1>" + parts[24] + "<select " + parts[25] + ">" + field(typeOf(source), parts[12]) + "</select>" + parts[8];
        } else {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private String store(byte[] bytes, String type, double duration) {
        String name = parts[9] + (files.size() + 1) + "." + type;
        files.put(name, bytes);
        durations.put(name, duration);
        return name;
    }

    private String result(String name) {
        double duration = durations.get(name);
        String shown = unit.equals("ms") ? String.valueOf(Math.round(duration * 1000)) : String.valueOf(unit.equals("ks") ? duration / 1000 : duration);
        String end = parts[unit.equals("ms") ? 20 : unit.equals("ks") ? 21 : 19];
        return "<p>" + parts[16] + name + "; " + parts[17] + "</p><table><tr>" + parts[18] + shown + end + "</tr></table>";
    }

    private String field(String value, String name) {
        return "<input " + parts[7] + value + "\" " + parts[10] + "=\"" + name + "\">";
    }

    private static String typeOf(String name) {
        return name.substring(name.lastIndexOf('.') + 1);
    }

    private static Map<String, String> parseForm(String contentType, byte[] body) {
        Map<String, String> form = new HashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) {
            return form;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            Matcher matcher = name.matcher(part);
            if (start > 0 && matcher.find() && matcher.start() < start) {
                form.put(matcher.group(1), part.substring(start + 4, part.length() - 2));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
