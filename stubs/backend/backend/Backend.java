/*
 * Stand-in for TikWatch's servers (push-backend.example, tikwatch.example, widget-host.example),
 * which cannot be reached here: one HTTPS server on 127.0.0.1:443 that the test and start JVMs
 * reach through a hosts file and a trust store (see pom.xml). It answers what the app asks for
 * from backend.json, holds that state in memory and changes it as requests arrive: app-config,
 * push items per device, actions on them, avatars, live-of and the update package.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {

  private static HttpsServer server;
  private static JSONObject data;

  private Backend() {
  }

  /** Starts the server once and loads its data; later calls only return. */
  public static synchronized void start() throws Exception {
    if (data == null) reset();
    if (server != null) return;
    char[] pw = System.getProperty("tikwatch.backend.password").toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("tikwatch.backend.keystore"))) {
      ks.load(in, pw);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pw);
    // The JDK's own TLS; an engine made now sets up its tables before Robolectric puts Conscrypt
    // first among the security providers.
    SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
    ssl.init(kmf.getKeyManagers(), null, null);
    ssl.createSSLEngine();
    try {
      server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
    } catch (BindException e) {
      // Already served in this JVM (by another class loader's copy).
      if (System.getProperty("tikwatch.backend.started") != null) return;
      throw e;
    }
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", Backend::handle);
    server.setExecutor(Executors.newFixedThreadPool(4, r -> {
      Thread t = new Thread(r, "tw-backend");
      t.setDaemon(true);
      return t;
    }));
    server.start();
    System.setProperty("tikwatch.backend.started", "1");
  }

  /** Back to the contents of backend.json. */
  public static synchronized void reset() throws IOException {
    try (InputStream in = Backend.class.getResourceAsStream("/backend.json")) {
      data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    } catch (org.json.JSONException e) {
      throw new IOException(e);
    }
  }

  /** The live state: config, devices, items, streamers, updates and the actions received. */
  public static synchronized JSONObject data() {
    return data;
  }

  private static void handle(HttpExchange ex) throws IOException {
    int status = 404;
    byte[] body = new byte[0];
    String type = "application/json";
    try {
      String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
      URI uri = ex.getRequestURI();
      String path = uri.getPath();
      String method = ex.getRequestMethod();
      synchronized (Backend.class) {
        if (host.equals("push-backend.example") && path.equals("/api/push/app-config")) {
          status = 200;
          body = json(data.getJSONObject("config"));
        } else if (host.equals("push-backend.example") && path.equals("/api/push/act")
            && method.equals("POST")) {
          status = act(ex);
        } else if (host.equals("tikwatch.example") && path.startsWith("/api/push/item/")) {
          JSONObject items = device(ex);
          if (items == null) status = 403;
          else {
            JSONObject item = items.optJSONObject(path.substring("/api/push/item/".length()));
            if (item != null) { status = 200; body = json(item); }
          }
        } else if (host.equals("tikwatch.example") && path.startsWith("/api/avatar")) {
          status = 200;
          type = "image/png";
          body = avatar(path.substring("/api/avatar".length()).replaceAll("^/", ""));
        } else if (host.equals("tikwatch.example") && data.getJSONObject("updates").has(path)) {
          status = 200;
          type = "application/vnd.android.package-archive";
          body = data.getJSONObject("updates").getString(path).getBytes(StandardCharsets.UTF_8);
        } else if (host.equals("widget-host.example") && path.equals("/api/live-of")) {
          status = 200;
          body = json(new JSONObject().put("items", liveOf(query(uri, "ids"))));
        }
      }
    } catch (Exception e) {
      status = 500;
      body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
    }
    System.out.println("[backend] " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host")
        + ex.getRequestURI() + " -> " + status);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(body);
    }
  }

  /** The items of the device that the headers name, or null for unknown credentials. */
  private static JSONObject device(HttpExchange ex) throws Exception {
    String token = ex.getRequestHeaders().getFirst("X-TW-Device");
    String key = ex.getRequestHeaders().getFirst("X-TW-Key");
    JSONObject devices = data.getJSONObject("devices");
    if (token == null || key == null || !key.equals(devices.optString(token, null))) return null;
    JSONObject items = data.getJSONObject("items").optJSONObject(token);
    return items != null ? items : new JSONObject();
  }

  /** accept/decline only on a friend request with a ref, reply with a text, read on any item. */
  private static int act(HttpExchange ex) throws Exception {
    JSONObject items = device(ex);
    if (items == null) return 403;
    JSONObject req;
    try (InputStream in = ex.getRequestBody()) {
      req = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    JSONObject item = items.optJSONObject(req.optString("id"));
    if (item == null) return 404;
    String action = req.optString("action");
    String text = req.optString("text", "");
    boolean friend = "friend".equals(item.optString("kind")) && !item.optString("ref").isEmpty();
    boolean ok;
    switch (action) {
      case "accept": case "decline":
        ok = friend;
        if (ok) item.put("answer", action);
        break;
      case "reply":
        ok = !text.isEmpty();
        if (ok) {
          if (!item.has("conversation")) item.put("conversation", new JSONArray());
          item.getJSONArray("conversation").put(text);
        }
        break;
      case "read":
        ok = true;
        item.put("read", true);
        break;
      default:
        ok = false;
    }
    data.getJSONArray("acts").put(new JSONObject(req.toString()).put("ok", ok));
    System.out.println("[backend] act " + req + (ok ? " accepted" : " refused"));
    return ok ? 200 : 422;
  }

  private static JSONArray liveOf(String ids) throws Exception {
    List<String> want = Arrays.asList((ids == null ? "" : ids).split(","));
    JSONArray all = data.getJSONArray("streamers"), out = new JSONArray();
    for (int i = 0; i < all.length(); i++) {
      JSONObject s = all.getJSONObject(i);
      if (want.contains(s.getString("uniqueId"))) out.put(s);
    }
    return out;
  }

  private static String query(URI uri, String name) {
    String q = uri.getQuery();
    if (q == null) return null;
    for (String part : q.split("&")) {
      if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
    }
    return null;
  }

  private static byte[] json(JSONObject o) {
    return o.toString().getBytes(StandardCharsets.UTF_8);
  }

  /** A 64x64 PNG in one solid colour that follows from the handle. */
  private static byte[] avatar(String handle) throws IOException {
    int rgb = handle.hashCode() & 0xFFFFFF, size = 64;
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    for (int y = 0; y < size; y++) {
      raw.write(0);
      for (int x = 0; x < size; x++) {
        raw.write(rgb >> 16);
        raw.write(rgb >> 8 & 0xFF);
        raw.write(rgb & 0xFF);
      }
    }
    Deflater d = new Deflater();
    d.setInput(raw.toByteArray());
    d.finish();
    ByteArrayOutputStream z = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    while (!d.finished()) z.write(buf, 0, d.deflate(buf));
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
    chunk(png, "IHDR", new byte[] {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
    chunk(png, "IDAT", z.toByteArray());
    chunk(png, "IEND", new byte[0]);
    return png.toByteArray();
  }

  private static void chunk(ByteArrayOutputStream out, String type, byte[] d) throws IOException {
    byte[] t = type.getBytes(StandardCharsets.US_ASCII);
    CRC32 crc = new CRC32();
    crc.update(t);
    crc.update(d);
    out.write(new byte[] {(byte) (d.length >>> 24), (byte) (d.length >>> 16), (byte) (d.length >>> 8), (byte) d.length});
    out.write(t);
    out.write(d);
    long c = crc.getValue();
    out.write(new byte[] {(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
  }
}
