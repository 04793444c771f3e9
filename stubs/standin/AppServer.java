package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the app's server, https://app2.service.example/api/v1, which can't be had here: an
 * HTTPS server on 127.0.0.1:443 (the JVM resolves the host name there and trusts the certificate
 * that keytool made at build time, read from the "standin.keystore" property) doing the work of the
 * endpoints the app calls, with its state in memory. Reminders are seeded by the caller, as the
 * server's other clients would create them.
 */
public final class AppServer implements AutoCloseable {
  private static final Pattern REMINDER = Pattern.compile("/reminders/([^/]+)/(complete|snooze)");
  /** Each request as "METHOD /path Authorization body". */
  public final List<String> requests = new CopyOnWriteArrayList<>();
  /** Registration id to the body it was last sent with. */
  public final Map<String, JSONObject> registrations = new ConcurrentHashMap<>();
  private final Map<String, Integer> revisions = new ConcurrentHashMap<>();
  private final Map<String, String> answers = new ConcurrentHashMap<>();
  private final HttpsServer server;

  public AppServer() throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
    try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) { keys.load(in, "standin".toCharArray()); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    managers.init(keys, "standin".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
    tls.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/api/v1/", this::handle);
    server.start();
  }

  public void seed(String reminderId, int revision) { revisions.put(reminderId, revision); }

  public int revision(String reminderId) { return revisions.get(reminderId); }

  private synchronized void handle(HttpExchange exchange) throws java.io.IOException {
    String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath().substring(7), auth = exchange.getRequestHeaders().getFirst("Authorization");
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), reply;
    requests.add(method + " " + path + " " + auth + " " + body);
    try {
      reply = auth == null || !auth.matches("Bearer \\S+") ? "401" : answer(method, path, body.isEmpty() ? new JSONObject() : new JSONObject(body));
    } catch (org.json.JSONException error) {
      reply = "400";
    }
    int space = reply.indexOf(' '), status = Integer.parseInt(space < 0 ? reply : reply.substring(0, space));
    byte[] bytes = space < 0 ? new byte[0] : reply.substring(space + 1).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Connection", "close");
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
  }

  /** The reply as "status body". */
  private String answer(String method, String path, JSONObject body) throws org.json.JSONException {
    if (method.equals("GET") && path.equals("/health")) return "200 {\"features\":{\"appUpdatePush\":true}}";
    if (method.equals("POST") && path.equals("/push/registrations")) {
      if (body.optString("token").isEmpty() || body.optString("installationId").isEmpty() || body.optString("platform").isEmpty()) return "400";
      String id = null;
      for (Map.Entry<String, JSONObject> entry : registrations.entrySet()) if (entry.getValue().getString("installationId").equals(body.getString("installationId"))) id = entry.getKey();
      if (id == null) id = UUID.randomUUID().toString();
      registrations.put(id, body);
      return "200 " + new JSONObject().put("id", id);
    }
    if (method.equals("DELETE") && path.startsWith("/push/registrations/")) return registrations.remove(path.substring(20)) == null ? "404" : "204";
    Matcher reminder = REMINDER.matcher(path);
    if (!method.equals("POST") || !reminder.matches()) return "404";
    String mutation = body.getString("clientMutationId"), known = answers.get(mutation);
    if (known != null) return known;
    Integer revision = revisions.get(reminder.group(1));
    if (revision == null) return "404";
    if (reminder.group(2).equals("snooze") && body.getJSONObject("rule").getInt("minutes") <= 0) return "400";
    if (body.getInt("expectedRevision") != revision) known = "409 " + new JSONObject().put("revision", revision);
    else { revisions.put(reminder.group(1), revision + 1); known = "200 " + new JSONObject().put("id", reminder.group(1)).put("revision", revision + 1); }
    answers.put(mutation, known);
    return known;
  }

  @Override public void close() { server.stop(0); }
}
