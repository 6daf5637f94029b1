// Stand-in for the licence server's GraphQL endpoint, for local runs and tests.
// A licence-server stand-in always refuses: every operation is answered in its failure shape.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Minimal licence-server stand-in built on the JDK HTTP server. It accepts GraphQL POSTs on any
 * path, recognises phoneHome, deactivationStatus, revokeUserActivation and revokeNodeActivation,
 * and answers each one in its failure shape. Every response carries {@code x-server-time}.
 */
public final class LicenseServerStub {

    private static final DateTimeFormatter SERVER_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final String[] OPERATIONS =
            {"deactivationStatus", "revokeUserActivation", "revokeNodeActivation", "phoneHome"};

    private LicenseServerStub() {
    }

    /**
     * Starts the stand-in on the loopback address.
     *
     * @param port the port to bind, or 0 for any free port
     * @return the running server; read the port from {@code getAddress().getPort()}, stop with {@code stop(0)}
     */
    public static HttpServer start(int port) {
        try {
            InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
            HttpServer server = HttpServer.create(address, 0);
            server.createContext("/", LicenseServerStub::handle);
            server.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Runs the stand-in until the process is killed.
     *
     * @param args a single argument: the port to listen on
     */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("Usage: java stubs/LicenseServerStub.java <port>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]));
        int port = server.getAddress().getPort();
        System.out.println("Licence server stand-in listening on http://127.0.0.1:" + port + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                log(exchange.getRequestMethod(), "405 Method Not Allowed");
                respond(exchange, 405, "{\"errors\":[{\"message\":\"Method not allowed\"}]}");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = stringField(body, 0, "query");
            int vars = Math.max(0, body.indexOf("\"variables\""));
            String op = query == null ? null
                    : Stream.of(OPERATIONS).filter(query::contains).findFirst().orElse(null);
            if (op == null) {
                log("unknown", "Unknown operation");
                respond(exchange, 200, "{\"errors\":[{\"message\":\"Unknown operation\"}]}");
                return;
            }
            if (op.equals("deactivationStatus")) {
                boolean blank = isBlank(stringField(body, vars, "identityDeactivationStatusSessionToken"));
                String message = blank ? "sessionToken is required" : "No session is registered on this server";
                log(op, "ENOTFOUND_SESSION");
                respond(exchange, 200, "{\"errors\":[{\"message\":" + quote(message)
                        + ",\"extensions\":{\"code\":\"ENOTFOUND_SESSION\"}}],"
                        + "\"data\":{\"identity\":{\"deactivationStatus\":null}}}");
                return;
            }
            boolean blank = isBlank(stringField(body, vars, "activationToken"));
            String code = blank ? "EINVALID_ACTIVATION_REQUEST" : "ENOTFOUND_ACTIVATION";
            String message = blank ? "activationToken is required" : "No activation is registered on this server";
            String typename = Character.toUpperCase(op.charAt(0)) + op.substring(1) + "Failure";
            String extra = op.equals("phoneHome")
                    ? ",\"id\":" + quote(UUID.randomUUID().toString()) + ",\"isSuccessful\":false" : "";
            log(op, code);
            respond(exchange, 200, "{\"data\":{\"" + op + "\":{\"__typename\":\"" + typename + "\"" + extra
                    + ",\"errorCode\":\"" + code + "\",\"message\":" + quote(message) + "}}}");
        }
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("x-server-time", SERVER_TIME.format(Instant.now()));
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Returns the string value of {@code "key": "..."} at or after {@code from}, or null if absent/null.
     * Minimal reader: handles the common escapes; unicode escapes are not decoded (never needed here).
     */
    private static String stringField(String json, int from, String key) {
        Pattern p = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
        Matcher m = p.matcher(json);
        if (!m.find(from)) {
            return null;
        }
        String raw = m.group(1);
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c != '\\' || i + 1 >= raw.length()) {
                sb.append(c);
                continue;
            }
            char e = raw.charAt(++i);
            sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e); // \" \\ \/ map to themselves
        }
        return sb.toString();
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            boolean special = c == '"' || c == '\\';
            sb.append(special ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return sb.append('"').toString();
    }

    private static void log(String operation, String code) {
        System.out.println(operation + " -> " + code);
    }
}
