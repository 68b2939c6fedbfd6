/*
 * Stand-in for the game's backend (www.app-backend.example and server.example), a server that is
 * not part of this project. It is a small HTTPS server on this machine, on port 443. The JVM
 * finds the code's host names through -Djdk.net.hosts.file and trusts the server's self-signed
 * certificate through -Djavax.net.ssl.trustStore (build/prepare.sh makes both). It keeps what
 * it is sent and answers from that. Receipt checks answer "0" (not valid).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    public static final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    public static final Map<String, String> pororoTv = new ConcurrentHashMap<>();
    public static final Set<String> kakaoRewarded = new HashSet<>();
    public static final List<Map<String, String>> logs = new ArrayList<>();
    public static final List<String> receipts = new ArrayList<>();
    /** Whether a receipt is valid: never, here. */
    public static Predicate<String> receiptCheck = receipt -> false;

    private static HttpsServer server;

    /** Starts the server once; the key store is the one build/prepare.sh made. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/backend/server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Backend::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        String answer;
        synchronized (Backend.class) {
            answer = answer(path.substring(path.lastIndexOf('/') + 1), form);
        }
        byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String answer(String page, Map<String, String> form) {
        switch (page) {
            case "set_push.php":
                pushTokens.put(form.get("id"), form.get("push"));
                return "1";
            case "set_pororotv.php":
                pororoTv.put(form.get("id"), form.get("ptv"));
                return "1";
            case "kakao_pororocon.php":
                return kakaoRewarded.add(form.get("id")) ? "1" : "0";
            case "set_log.php":
                logs.add(form);
                return "1";
            case "check_inapp_receipt.php":
                receipts.add(form.get("receipt"));
                return receiptCheck.test(form.get("receipt")) ? "1" : "0";
            default:
                return null;
        }
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
