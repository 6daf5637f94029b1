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
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
            System.err.println("Usage: java -cp <classpath with org.json> stubs/LicenseServerStub.java <port>");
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
                respond(exchange, 405, errors(new JSONObject().put("message", "Method not allowed")));
                return;
            }
            JSONObject request;
            try {
                request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                request = new JSONObject();
            }
            String query = request.optString("query");
            JSONObject variables = request.optJSONObject("variables");
            if (variables == null) {
                variables = new JSONObject();
            }
            String op = Stream.of(OPERATIONS).filter(query::contains).findFirst().orElse(null);
            if (op == null) {
                log("unknown", "Unknown operation");
                respond(exchange, 200, errors(new JSONObject().put("message", "Unknown operation")));
                return;
            }
            if (op.equals("deactivationStatus")) {
                boolean blank = variables.optString("identityDeactivationStatusSessionToken").isBlank();
                String message = blank ? "sessionToken is required" : "No session is registered on this server";
                log(op, "ENOTFOUND_SESSION");
                JSONObject identity = new JSONObject().put("deactivationStatus", JSONObject.NULL);
                respond(exchange, 200, errors(new JSONObject().put("message", message)
                        .put("extensions", new JSONObject().put("code", "ENOTFOUND_SESSION")))
                        .put("data", new JSONObject().put("identity", identity)));
                return;
            }
            boolean blank = variables.optString("activationToken").isBlank();
            String code = blank ? "EINVALID_ACTIVATION_REQUEST" : "ENOTFOUND_ACTIVATION";
            String message = blank ? "activationToken is required" : "No activation is registered on this server";
            String typename = Character.toUpperCase(op.charAt(0)) + op.substring(1) + "Failure";
            JSONObject failure = new JSONObject().put("__typename", typename).put("errorCode", code).put("message", message);
            if (op.equals("phoneHome")) {
                failure.put("id", UUID.randomUUID().toString()).put("isSuccessful", false);
            }
            log(op, code);
            respond(exchange, 200, new JSONObject().put("data", new JSONObject().put(op, failure)));
        }
    }

    private static JSONObject errors(JSONObject error) {
        return new JSONObject().put("errors", new JSONArray().put(error));
    }

    private static void respond(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("x-server-time", SERVER_TIME.format(Instant.now()));
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void log(String operation, String code) {
        System.out.println(operation + " -> " + code);
    }
}
