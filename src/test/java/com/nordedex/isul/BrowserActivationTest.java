/*
 * The test learns the port of the library's localhost callback server by matching its startup
 * message in the LogCallback, and then makes the browser's request itself with an unpinned
 * NODE_LOCKED activation token. Its SignInCallback captures the controller and records every
 * SignInState it is given. The refused token must give 409 "Conflict" and a state list that starts
 * with signing in and ends with failed. Adding a redirect parameter must turn the same refusal
 * into a 302 to that address with the result appended.
 */
package com.nordedex.isul;

import com.nordedex.isul.callback.LogCallback;
import com.nordedex.isul.callback.SignInCallback;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Browser activation with a sign-in callback of the test's own; the test does the browser's part
 * by requesting the localhost callback. Runs in a JVM of its own, so the log shows the port.
 */
class BrowserActivationTest {

    @Test
    void theLocalhostCallbackRefusesTokensThatFailTheirCheck(@TempDir Path dir) throws Exception {
        CompletableFuture<Integer> port = new CompletableFuture<>();
        // The group captures only the digits, so "Http Server started on port (51234)" completes
        // the future with 51234.
        Pattern started = Pattern.compile("Http Server started on port \\((\\d+)\\)");
        LogCallback log = (severity, source, message) -> {
            Matcher matcher = started.matcher(message);
            if (matcher.find()) {
                port.complete(Integer.parseInt(matcher.group(1)));
            }
        };
        // The state listener may run on another thread, so the list is one that is safe to append
        // to while it is being read.
        List<SignInState> states = new CopyOnWriteArrayList<>();
        CompletableFuture<SignInController> controller = new CompletableFuture<>();
        SignInCallback signIn = new SignInCallback() {
            @Override
            public void onSignIn(SignInController signInController) {
                controller.complete(signInController);
                signInController.addStateListener(states::add);
            }

            @Override
            public void onSignInResult(SignInController signInController, boolean success, String detail) {
            }
        };
        LicenseManager manager = TestLicenses.builder("http://127.0.0.1:9/", dir, log).build();
        manager.validate("App Launch");
        manager.activateViaSos("Activation", signIn);

        // The test waits up to 30 seconds for the port; if the startup message never appears, get
        // throws and the test fails here.
        String callback = "http://127.0.0.1:" + port.get(30, TimeUnit.SECONDS) + "/isul?activation_type=NODE_LOCKED"
                + "&session_token=none&activation_token=" + TestLicenses.unpinnedToken("NODE_LOCKED");
        HttpClient http = HttpClient.newHttpClient();
        HttpResponse<String> refused = http.send(HttpRequest.newBuilder(URI.create(callback)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(409, refused.statusCode());
        assertEquals("Conflict", refused.body());
        // The first recorded state is signing in, and the last is a failure whose reason begins
        // with the activation-status message.
        assertTrue(states.get(0).isSigningIn());
        SignInState last = states.get(states.size() - 1);
        assertTrue(last.isFailed() && last.getReason().startsWith("The Activation status error"), last.getReason());

        HttpResponse<String> redirected = http.send(HttpRequest.newBuilder(URI.create(callback
                + "&redirect=http%3A%2F%2Fapp.invalid%2Fdone%3Fs%3D1")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(302, redirected.statusCode());
        assertTrue(redirected.headers().firstValue("Location").orElse("").startsWith("http://app.invalid/done?s=1&result=Conflict"));
        // Signing out ends the sign-in session the test opened.
        controller.get().signOut();
    }
}
