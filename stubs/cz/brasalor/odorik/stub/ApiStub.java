package cz.brasalor.odorik.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the callback service's HTTP API, which can't be had here: a small server on
 * 127.0.0.1 that answers GET balance and POST callback in plain text from the accounts that
 * its creator gives it, and keeps each ordered callback as {caller, recipient}.
 */
public class ApiStub {
    private final HttpServer server;
    private final Map<String, String[]> accounts = new HashMap<>();
    public final List<String[]> callbacks = new CopyOnWriteArrayList<>();

    public ApiStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public ApiStub account(String user, String password, String balance) {
        accounts.put(user, new String[] {password, balance});
        return this;
    }

    /** The base URL that the actions append balance or callback to. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        // Any path ending in /balance counts as a balance query, and every other path or method is
        // handled as a callback order in this stub, unlike the real service, which routes each
        // action by its own path.
        boolean balance = exchange.getRequestURI().getPath().endsWith("/balance");
        Map<String, String> form = parse(balance ? exchange.getRequestURI().getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String user = form.getOrDefault("user", ""), password = form.getOrDefault("password", "");
        String caller = form.getOrDefault("caller", ""), recipient = form.getOrDefault("recipient", "");
        String[] account = accounts.get(user);
        String reply;
        if (user.isEmpty() || password.isEmpty()) {
            reply = "error authentication_required";
        } else if (account == null || !account[0].equals(password)) {
            reply = "error authentication_failed";
        } else if (balance) {
            reply = account[1];
        } else if (caller.isEmpty()) {
            reply = "error missing_argument caller";
        } else if (recipient.isEmpty()) {
            reply = "error missing_argument recipient";
        } else {
            // This stub only records the pair and replies callback_ordered; no call is placed,
            // unlike the real service, which sets up the call.
            callbacks.add(new String[] {caller, recipient});
            reply = "callback_ordered";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }
}
