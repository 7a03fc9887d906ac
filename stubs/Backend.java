package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's web server (App.BASE), which cannot be had here: a small HTTP server on
 * loopback doing only what the app calls. POST /api/push/fcm keeps the device's token with its
 * device name; POST /api/call/signal keeps the signal for its "to"; GET of any other path serves
 * the image file of that name from the folder given (404 when there is none). One line is printed
 * per request, with the body and the cookie if any.
 *
 * Run: java stubs/Backend.java PORT [IMAGE_FOLDER]
 */
public class Backend {
  /** token -> device name. */
  public static final Map<String, String> tokens = new ConcurrentHashMap<>();
  /** "to" -> the signals sent to that user, as JSON bodies. */
  public static final Map<Long, List<String>> signals = new ConcurrentHashMap<>();
  /** Every request, as printed. */
  public static final List<String> log = new CopyOnWriteArrayList<>();

  public static void main(String[] args) throws IOException {
    File images = new File(args.length > 1 ? args[1] : ".");
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/", ex -> handle(ex, images));
    server.start();
    System.out.println("backend stand-in on " + server.getAddress());
  }

  private static void handle(HttpExchange ex, File images) throws IOException {
    String path = ex.getRequestURI().getPath();
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String cookie = ex.getRequestHeaders().getFirst("Cookie");
    String line = ex.getRequestMethod() + " " + path + (body.isEmpty() ? "" : " " + body)
        + (cookie == null ? "" : " cookie=" + cookie);
    log.add(line);
    System.out.println(line);
    byte[] out = new byte[0];
    int status = 404;
    if ("POST".equals(ex.getRequestMethod()) && "/api/push/fcm".equals(path)) {
      String token = field(body, "token", STRING);
      if (token != null) tokens.put(token, String.valueOf(field(body, "device", STRING)));
      status = 200;
    } else if ("POST".equals(ex.getRequestMethod()) && "/api/call/signal".equals(path)) {
      String to = field(body, "to", "(\\d+)");
      if (to != null) signals.computeIfAbsent(Long.parseLong(to), k -> new CopyOnWriteArrayList<>()).add(body);
      status = 200;
    } else if ("GET".equals(ex.getRequestMethod())) {
      File f = new File(images, path);
      if (f.isFile()) {
        out = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("Content-Type", "image/" + path.substring(path.lastIndexOf('.') + 1));
        status = 200;
      }
    }
    ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
    try (OutputStream os = ex.getResponseBody()) { os.write(out); }
  }

  /** A JSON string value, as the app's flat bodies carry it. */
  private static final String STRING = "\"((?:[^\"\\\\]|\\\\.)*)\"";

  private static String field(String json, String key, String value) {
    Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*" + value).matcher(json);
    return m.find() ? m.group(1) : null;
  }
}
