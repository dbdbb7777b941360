/*
 * Runs an HTTP server on the loopback address at a system-picked port, which url() reports. Each
 * request is counted, then refused with 400 unless action is register_fcm_token with non-empty
 * vendor_id, token and fcm_token, or 401 unless token equals the X-GALSALOR-TOKEN header;
 * otherwise fcm_token is stored under vendor_id.
 */
package com.galsalor.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the partner backend (partner_api.php), built for the tests and the start alone,
 * never into the app: an HTTP server on 127.0.0.1 with the one action the app calls,
 * register_fcm_token, which records the FCM token for a vendor id.
 */
public final class PartnerApiStub {
  public static final String PATH = "/galsalor_backend/partner_api.php";

  private final HttpServer server;
  private final Map<String, String> fcmTokens = new ConcurrentHashMap<>();
  private final AtomicInteger requests = new AtomicInteger();

  public PartnerApiStub() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext(PATH, this::handle);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
  }

  /** FCM tokens recorded so far, by vendor id. */
  public Map<String, String> fcmTokens() {
    return fcmTokens;
  }

  /** Requests received so far, answered or refused. */
  public int requests() {
    return requests.get();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    requests.incrementAndGet();
    Map<String, String> form = new HashMap<>();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    if (!"register_fcm_token".equals(form.get("action"))) {
      answer(exchange, 400, "{\"ok\":false,\"error\":\"unknown action\"}");
      return;
    }
    for (String field : new String[]{"vendor_id", "token", "fcm_token"}) {
      if (form.getOrDefault(field, "").isEmpty()) {
        answer(exchange, 400, "{\"ok\":false,\"error\":\"missing " + field + "\"}");
        return;
      }
    }
    if (!form.get("token").equals(exchange.getRequestHeaders().getFirst("X-GALSALOR-TOKEN"))) {
      answer(exchange, 401, "{\"ok\":false,\"error\":\"bad token\"}");
      return;
    }
    fcmTokens.put(form.get("vendor_id"), form.get("fcm_token"));
    System.out.println("partner_api: register_fcm_token vendor_id=" + form.get("vendor_id")
        + " fcm_token=" + form.get("fcm_token"));
    answer(exchange, 200, "{\"ok\":true}");
  }

  private static void answer(HttpExchange exchange, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(bytes);
    }
  }
}
