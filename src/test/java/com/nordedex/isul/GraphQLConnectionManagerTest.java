/*
 * GraphQLConnectionManager runs against one shared loopback HttpServer whose status, body and
 * optional x-server-time header are set for each case through static volatile fields. The server
 * also keeps the last request body for inspection. The tests cover phoneHome's required fields on
 * its success and failure branches, and how HTTP errors, non-JSON bodies and refused connections
 * map to ISULServerException or ISULConnectionException. They also cover the deactivation-status
 * variables and parsing, and revoke replies judged first by status, then by errorCode.
 */
package com.nordedex.isul;

import com.nordedex.isul.impl.gql.GetUserDeactivationStatusResponse;
import com.nordedex.isul.impl.gql.GraphQLConnectionManager;
import com.nordedex.isul.impl.gql.ISULConnectionException;
import com.nordedex.isul.impl.gql.ISULServerException;
import com.nordedex.isul.impl.gql.PhoneHomeResponse;
import com.nordedex.isul.impl.gql.RevokeNodeActivationResponse;
import com.nordedex.isul.impl.gql.RevokeUserActivationResponse;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GraphQLConnectionManagerTest {
    private static HttpServer server;
    private static GraphQLConnectionManager client;
    /**
     * The server's handler reads these fields on its own thread, so volatile makes the test
     * thread's latest values visible to it.
     */
    private static volatile int status;
    private static volatile String body;
    private static volatile String serverTime;
    private static volatile String lastRequest;

    @BeforeAll
    static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The raw request body is saved so that a test can read the GraphQL variables that
            // were actually sent.
            lastRequest = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The header is added only when a time is set; reply clears it, so a time never
            // carries over into later cases.
            if (serverTime != null) exchange.getResponseHeaders().add("x-server-time", serverTime);
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
        });
        server.start();
        client = new GraphQLConnectionManager("http://127.0.0.1:" + server.getAddress().getPort() + "/", null);
    }

    @AfterAll
    static void stop() { server.stop(0); }

    /**
     * reply sets the status and body and resets serverTime to null, so any header time has to be
     * set after calling it.
     */
    private static void reply(int code, String json) { status = code; body = json; serverTime = null; }

    private static PhoneHomeResponse phoneHome() {
        AppInfo app = new AppInfo("app", "1", "1.0", "release", "en", "64", "x86");
        SystemInfo sys = new SystemInfo(List.of("127.0.0.1"), List.of("00:00"), "nfp", "mid", "Linux", "6", "64", "x86", "host", "user", "bios", "sn");
        return client.phoneHome("start", "act", "sess", app, sys, null);
    }

    /**
     * ph wraps bare fields in the phoneHome envelope: ph("\"id\":\"1\"") gives
     * {"data":{"phoneHome":{"id":"1"}}}.
     */
    private static String ph(String fields) { return "{\"data\":{\"phoneHome\":{" + fields + "}}}"; }

    @Test
    void phoneHomeRepliesMustCarryTheirBranchFields() {
        // Each pair holds a body and a message fragment. The success branch needs id,
        // activationToken and messageCode, and the failure branch needs errorCode. A success reply
        // with no id reports the id first.
        String[][] cases = {
                {"{\"data\":{}}", "phoneHome field cannot be empty"},
                {ph("\"isSuccessful\":true"), "id field cannot be empty"},
                {ph("\"id\":\"1\",\"isSuccessful\":true,\"messageCode\":\"MSG_NONE\""), "activationToken field cannot be empty"},
                {ph("\"id\":\"1\",\"isSuccessful\":true,\"activationToken\":\"a\""), "messageCode field cannot be empty"},
                {ph("\"id\":\"1\",\"isSuccessful\":false,\"message\":\"m\""), "errorCode field cannot be empty"}};
        for (String[] c : cases) {
            reply(200, c[0]);
            // The failing body is passed as the assertion message, so a failure shows which case
            // broke.
            ISULServerException e = assertThrows(ISULServerException.class, GraphQLConnectionManagerTest::phoneHome, c[0]);
            assertTrue(e.getMessage().contains(c[1]), e.getMessage());
        }
        // A failure reply that has id, errorCode and message parses, and the response carries the
        // code and message.
        reply(200, ph("\"id\":\"1\",\"isSuccessful\":false,\"errorCode\":\"ENOTFOUND_LICENSE\",\"message\":\"gone\""));
        PhoneHomeResponse failure = phoneHome();
        assertFalse(failure.isSuccessful());
        assertEquals("ENOTFOUND_LICENSE", failure.getErrorCode());
        assertEquals("gone", failure.getMessage());
    }

    @Test
    void transportFailuresAreClassified() throws Exception {
        // An HTTP 500 becomes an ISULServerException whose message includes the status.
        reply(500, "{}");
        assertTrue(assertThrows(ISULServerException.class, GraphQLConnectionManagerTest::phoneHome)
                .getMessage().contains("HTTP Status Error: 500"));
        // A status of 200 with a body that is not JSON is still treated as a server error, not a
        // connection error.
        reply(200, "<html>not json</html>");
        assertThrows(ISULServerException.class, GraphQLConnectionManagerTest::phoneHome);

        int closedPort;
        // The socket binds a free port and is closed at once, so nothing listens there and
        // connecting to it fails with ISULConnectionException.
        try (ServerSocket s = new ServerSocket(0)) { closedPort = s.getLocalPort(); }
        GraphQLConnectionManager offline = new GraphQLConnectionManager("http://127.0.0.1:" + closedPort + "/", null);
        assertThrows(ISULConnectionException.class, () -> offline.revokeNodeActivation("act"));
    }

    @Test
    void deactivationStatusIsParsedWithServerTime() {
        reply(200, "{\"data\":{\"identity\":{\"deactivationStatus\":{\"max\":5,\"current\":2,\"nextReleaseDate\":\"2030-01-02\","
                + "\"period\":{\"year\":1,\"month\":2,\"date\":3,\"hours\":4,\"minutes\":5,\"seconds\":6,\"ms\":7}}}}}");
        // This is set after reply, because reply clears serverTime.
        serverTime = "1700000000";
        GetUserDeactivationStatusResponse r = client.getUserDeactivationStatus("act", "sess");
        // Both tokens are sent as GraphQL variables under these exact names.
        JSONObject vars = new JSONObject(lastRequest).getJSONObject("variables");
        assertEquals("act", vars.getString("identityDeactivationStatusActivationToken"));
        assertEquals("sess", vars.getString("identityDeactivationStatusSessionToken"));
        assertEquals(5, r.getStatus().getMax());
        assertEquals(2, r.getStatus().getCurrent());
        assertEquals("2030-01-02", r.getStatus().getNextReleaseDate());
        GetUserDeactivationStatusResponse.Period p = r.getStatus().getPeriod();
        // The period's seven fields are parsed in order from year to ms, so the reply's values 1
        // to 7 come back as 1 to 7.
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7),
                List.of(p.getYear(), p.getMonth(), p.getDate(), p.getHours(), p.getMinutes(), p.getSeconds(), p.getMs()));
        // The server time comes from the x-server-time header, as a string.
        assertEquals("1700000000", r.getServerTime());

        reply(200, "{\"data\":{\"identity\":{}}}");
        // An identity with no deactivationStatus is a server error.
        assertThrows(ISULServerException.class, () -> client.getUserDeactivationStatus("act", "sess"));
    }

    @Test
    void revokeRepliesAreJudgedByStatusThenErrorCode() {
        // Both DEACTIVATED for the user call and REVOKED for the node call count as success, and
        // the id is read from each reply.
        reply(200, "{\"data\":{\"revokeUserActivation\":{\"id\":\"9\",\"status\":\"DEACTIVATED\"},"
                + "\"revokeNodeActivation\":{\"id\":\"8\",\"status\":\"REVOKED\"}}}");
        RevokeUserActivationResponse user = client.revokeUserActivation("act", "sess");
        RevokeNodeActivationResponse node = client.revokeNodeActivation("act");
        assertTrue(user.isSuccess());
        assertEquals("9", user.getId());
        assertTrue(node.isSuccess());
        assertEquals("8", node.getId());

        // A reply with an errorCode and no status is a failure that carries that code.
        reply(200, "{\"data\":{\"revokeUserActivation\":{\"errorCode\":\"EU\",\"message\":\"m\"},"
                + "\"revokeNodeActivation\":{\"errorCode\":\"EN\"}}}");
        user = client.revokeUserActivation("act", "sess");
        node = client.revokeNodeActivation("act");
        assertFalse(user.isSuccess());
        assertEquals("EU", user.getErrorCode());
        assertFalse(node.isSuccess());
        assertEquals("EN", node.getErrorCode());

        // A reply with only an id, so neither a status nor an errorCode, is a server error for
        // both revoke calls.
        reply(200, "{\"data\":{\"revokeUserActivation\":{\"id\":\"9\"},\"revokeNodeActivation\":{\"id\":\"8\"}}}");
        assertThrows(ISULServerException.class, () -> client.revokeUserActivation("act", "sess"));
        assertThrows(ISULServerException.class, () -> client.revokeNodeActivation("act"));
    }
}
