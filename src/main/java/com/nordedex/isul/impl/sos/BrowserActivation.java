package com.nordedex.isul.impl.sos;

import com.nordedex.isul.CreateLocalhostHttpServerException;
import com.nordedex.isul.CreateNewISULActivationException;
import com.nordedex.isul.LicenseFile;
import com.nordedex.isul.ISULActivation;
import com.nordedex.isul.SignInController;
import com.nordedex.isul.SignInState;
import com.nordedex.isul.callback.Callback;
import com.nordedex.isul.callback.SignInCallback;
import com.nordedex.isul.impl.LicenseManagerImpl;
import com.nordedex.isul.impl.LicenseConfiguration;
import com.nordedex.isul.impl.ExtNodeInfo;
import com.nordedex.isul.impl.logging.Logger;
import com.nordedex.isul.impl.logging.LoggerFactory;
import com.nordedex.isul.util.CallbackDispatcher;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import org.json.JSONObject;

/**
 * Activates an ISUL license in the external browser and receives the returned
 * activation and session tokens on a localhost callback server.
 */
public class BrowserActivation implements SignInController {
    private final static Logger LOG = LoggerFactory.getLogger(BrowserActivation.class.getName());

    /**
     * The reason passed on to the callbacks when validation finishes
     */
    private String reason;

    /**
     * The url opened in the browser instead of the configured one, if set
     */
    private String overrideUrl;

    /**
     * Receives the created activation and ends the session
     */
    private LicenseManagerImpl isulManager;

    /**
     * A specific configuration interface for activation
     */
    private LicenseConfiguration config;

    /**
     * The dialog shown while activating in the external browser
     */
    private SignInCallback dialog;

    /**
     * A set of callbacks to be notified after the activation result is returned. Accepts null.
     */
    private Callback[] localCallbacks;

    /**
     * The HttpServer to run to look for incoming activation tokens
     */
    private HttpServer server;

    /**
     * The flag to indicate whether server is running
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    /**
     * The timer for stopping the server in 10 minutes
     */
    private ScheduledExecutorService timer;

    /**
     * The task for stopping the server in 10 minutes
     */
    private AtomicReference<ScheduledFuture<?>> timeoutTask = new AtomicReference<>();

    /**
     * Plain-text bodies sent for a valid or invalid license; also used as the result value
     * appended to redirects.
     */
    public final static String OK = "Ok";
    public final static String CONFLICT = "Conflict";

    /**
     * Always returns true at once; the dialog is chosen and shown later on the Swing event thread,
     * so the dialog field may still be null when this returns. A SignInCallback found in the
     * merged callbacks wins, otherwise a BrowserActivationDialog is created.
     */
    public boolean showDialog() {
        final Callback[] callbacks = config.mergeOptions(localCallbacks);
        SwingUtilities.invokeLater(() -> {
            dialog = CallbackDispatcher.getSignInCallback(callbacks);
            if (dialog == null) {
                dialog = createDialog();
            }
            dialog.onSignIn(this);
        });

        return true;
    }

    /**
     * Builds the dialog the same way as showDialog but on the calling thread and caches it; a
     * later showDialog replaces the cached value.
     */
    public SignInCallback getDialog() {
        if (this.dialog != null) {
            return this.dialog;
        }
        dialog = CallbackDispatcher.getSignInCallback(config.mergeOptions(localCallbacks));
        if (dialog == null) {
            dialog = createDialog();
        }
        return dialog;
    }

    /**
     * Registering a listener is what starts browser activation. If the server is already running,
     * the existing handler and the consumer it captured stay in place and only the timeout is
     * restarted.
     */
    @Override
    public void addStateListener(final Consumer<SignInState> consumer) {
        activateInBrowser(consumer);
    }

    /**
     * Only offers the SN_ACTIVATION exit code to the merged callbacks and logs a warning when none
     * accepts it; the server and timer are left untouched.
     */
    @Override
    public void signIn() {
        // event from SOSDialog
        if (!CallbackDispatcher.isAccepted("SN_ACTIVATION", config.mergeOptions(localCallbacks))) {
            LOG.warn("Fallback method from SOSDialog failed",
                "The fallback exitCode is: SN_ACTIVATION");
        }
    }

    @Override
    public void signOut() {
        // Each step checks for null first, so signOut can run after a failed start or twice in a
        // row; clearSos runs every time.
        stopServer();

        if ((timer != null) && !timer.isShutdown()) {
            // shutdownNow also interrupts a timeout task that is already running; the field is
            // cleared so resetTimeout builds a new timer next time.
            timer.shutdownNow();
            timer = null;
            LOG.info("Timer shut down.");
        }

        isulManager.clearSos();
        LOG.info("SOS activating session ended.");
    }

    private void activateInBrowser(final Consumer<SignInState> consumer) {
        LOG.info("Activating ISUL License In External Browser");
        StringBuilder browserUrl = new StringBuilder();
        // SIGNING_IN is reported before any server exists, so a consumer always sees it first,
        // followed by failed if binding or starting fails.
        consumer.accept(SignInState.SIGNING_IN);
        try {
            // 10 is the number of random ports tried; browserUrl is filled only when a server is
            // bound or reused.
            createServer(browserUrl, 10);
            startServer(consumer);
        } catch (CreateLocalhostHttpServerException e) {
            LOG.error("Create localhost HttpServer exception", e);
            consumer.accept(SignInState.failed(null,
                "Create localhost callback server error: " + e.getMessage()));
            // Tears down whatever part of the server and timer was created before the failure.
            signOut();
            return;
        } catch (IOException e) {
            LOG.error("HttpServer exception", e);
            consumer.accept(SignInState.failed(null,
                "Running localhost callback server error: " + e.getMessage()));
            signOut();
            return;
        }

        // The browser is opened after this method returns; failures here report failed but leave
        // the server running until its timeout or signOut.
        SwingUtilities.invokeLater(() -> {
            try {
                if (!Desktop.isDesktopSupported()) {
                    consumer.accept(SignInState.failed(null,"Your system cannot open a browser for activating"));
                    LOG.debug("The system cannot support opening a browser for activating ISUL License");
                    return;
                }
                Desktop.getDesktop().browse(new URI(browserUrl.toString()));
            } catch (IOException e) {
                LOG.error("Desktop.browse failed", e);
                consumer.accept(SignInState.failed(null,"Opening browser failed: " + e.getMessage()));
            } catch (URISyntaxException e) {
                LOG.error("Wrong URL to be opened: " + browserUrl, e);
                consumer.accept(SignInState.failed(null,"Opening browser with a wrong URL: " + e.getMessage()));
            }
        });
    }

    private synchronized void startServer(final Consumer<SignInState> consumer) {
        if (running.get()) {
            LOG.warn("The server is still running.");
            // resets timeout task
            resetTimeout();
            return;
        }
        // Two worker threads serve callbacks, so a preflight OPTIONS and the following GET can be
        // handled at the same time.
        server.setExecutor(Executors.newFixedThreadPool(2));
        HttpContext context = server.createContext("/isul");
        context.setHandler(exchange -> {

            // CORS headers go on every response, including 204 and 400, so the activation page can
            // call this endpoint from its own origin.
            exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
            exchange.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, OPTIONS");
            exchange.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type");
            if (exchange.getRequestMethod().equalsIgnoreCase("OPTIONS")) {
                LOG.info("Received OPTIONS request.");
                // -1 tells HttpServer that no body follows.
                exchange.sendResponseHeaders(204, -1);
            } else if (exchange.getRequestMethod().equalsIgnoreCase("GET")) {
                // Values stay percent-encoded as received; only redirect is decoded further down.
                Map<String, String> queryMap = parseQuery(exchange.getRequestURI().getRawQuery());

                LOG.info("Received tokens from external browser: " + queryMap.keySet());

                // A missing activation_type defaults to USER_BASED, while missing tokens pass on
                // as null.
                String activationType = queryMap.get("activation_type");
                if (activationType == null) {
                    activationType = "USER_BASED";
                }
                String token = queryMap.get("activation_token");
                String sessionToken = queryMap.get("session_token");
                // The outcome is not returned but read back from isulManager.getLicense(); when
                // creating the activation throws, setLicense is skipped and the previous license
                // decides the answer below.
                validateAndSaveTokens(activationType, token, sessionToken, localCallbacks);

                // Without redirect the page gets a plain-text reply: 200 with Ok when valid, 409
                // with Conflict otherwise.
                if (!queryMap.containsKey("redirect")) {
                    if (isulManager.getLicense().isValid()) {
                        byte[] data = OK.getBytes(StandardCharsets.UTF_8);
                        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
                        exchange.sendResponseHeaders(200, data.length);
                        try (var outputStream = exchange.getResponseBody()) {
                            outputStream.write(data);
                            outputStream.flush();
                        }

                        // The consumer is told only after the body is written and the stream
                        // closed.
                        consumer.accept(SignInState.signedIn(activationType));
                        LOG.info("Save ISUL tokens successfully");
                    } else { // token validation failed
                        LOG.debug("Validating ISUL tokens failed!");
                        byte[] data = CONFLICT.getBytes(StandardCharsets.UTF_8);
                        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
                        exchange.sendResponseHeaders(409, data.length);
                        try (var outputStream = exchange.getResponseBody()) {
                            outputStream.write(data);
                            outputStream.flush();
                        }

                        consumer.accept(SignInState.failed(activationType,
                            "The Activation status error: " + isulManager.getLicense().getErrorCode() + ","
                                + isulManager.getLicense().getDescription()));
                    }

                } else {
                    // For a decoded redirect value R the Location is R&result=Ok when valid, or
                    // R&result=Conflict&error= followed by the unencoded license description; the
                    // result is always joined with &, never ?.
                    boolean isOk = isulManager.getLicense().isValid();
                    String resultQuery = "&result=" + (isOk ? OK : CONFLICT + "&error=" + isulManager.getLicense().getDescription());
                    String redirectUrl = URLDecoder.decode(queryMap.get("redirect"), StandardCharsets.UTF_8) + resultQuery;
                    LOG.info("Validated ISUL tokens finished, will redirect to: " + redirectUrl);
                    exchange.getResponseHeaders().add("Location", redirectUrl);
                    exchange.sendResponseHeaders(302, -1);

                    if (isOk) {
                        consumer.accept(SignInState.signedIn(activationType));
                    } else {
                        consumer.accept(SignInState.failed(activationType,
                            "The Activation status error: " + isulManager.getLicense().getErrorCode() + ","
                                + isulManager.getLicense().getDescription()));
                    }
                }
            } else {
                // Any method other than OPTIONS or GET gets 400 and changes no state.
                byte[] data = "Bad Request".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(400, data.length);
                try (var outputStream = exchange.getResponseBody()) {
                    outputStream.write(data);
                }
            }
        });

        server.start();
        LOG.info("Http Server started on port (" + server.getAddress().getPort() + ")");
        // running is set only after start succeeds; it is the flag startServer checks on reentry,
        // not whether server is non-null.
        running.set(true);

        // sets up timeout task
        resetTimeout();
    }

    /**
     * Creates the single-thread timer lazily and keeps at most one pending stop task, so every
     * call moves the deadline to ten minutes from now.
     */
    private synchronized void resetTimeout() {
        // creates timer
        if (timer == null) {
            var t = new ScheduledThreadPoolExecutor(1);
            // With remove-on-cancel, cancelled stop tasks leave the queue at once instead of
            // waiting out their ten minutes.
            t.setRemoveOnCancelPolicy(true);
            timer = t;
        }

        // cancels old task
        var oldTask = timeoutTask.getAndSet(null);
        if (oldTask != null) {
            // false means a stop already in progress is not interrupted.
            oldTask.cancel(false);
        }

        // schedules a new task
        var newTask = timer.schedule(() -> {
            try {
                stopServer();
            } finally {
                // The task clears its own reference so a later reset finds nothing to cancel; the
                // timer thread itself lives until signOut.
                timeoutTask.set(null);
            }
        }, 10, TimeUnit.MINUTES);
        timeoutTask.set(newTask);
    }

    /**
     * An existing server is reused with its port and only the URL is rebuilt. Otherwise ports are
     * drawn from 45192 to 65534, since nextInt excludes its upper bound, and only BindException
     * leads to another try; other IOExceptions reach the caller directly. After maxRetry failed
     * binds, 10 from activateInBrowser, the exception carries that count.
     */
    private synchronized void createServer(StringBuilder builder, int maxRetry) throws IOException {
        int port = 0;
        if (server != null) {
            int runningPort = server.getAddress().getPort();
            LOG.warn("The server is already running on port (" + runningPort + "). ");
            port = runningPort;
            appendCallbackUrl(builder, port);
            return;
        } else {
            int retry = 0;
            while (retry < maxRetry) {
                try {
                    port = ThreadLocalRandom.current().nextInt(45192, 65535);
                    // Binding to the loopback address keeps the callback reachable from this
                    // machine only; backlog 0 lets the system choose.
                    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
                    appendCallbackUrl(builder, port);
                    return;
                } catch (BindException e) {
                    LOG.warn("Trying #" + retry + " to create HttpServer on port (" + port + ") failed.");
                    retry += 1;
                }
            }

            throw new CreateLocalhostHttpServerException(
                "Create HttpServer failed with max retry times: " + maxRetry, maxRetry);
        }
    }

    /**
     * Appends to the builder instead of returning, so callers pass an empty one. Without an
     * override the URL is the launch configuration's ui entry plus p, l (defaulting to en-us) and
     * gateway; an override is used as given, and every parameter after it starts with &.
     */
    private void appendCallbackUrl(StringBuilder base, int port) {
        if (overrideUrl == null) {
            JSONObject launchConfig = new JSONObject(config.getRequiredConfig("LaunchConfiguration"));
            base.append(launchConfig.getString("ui"));
            base.append("?p=").append(config.getConfig("ProductID"));
            base.append("&l=").append(config.getConfigOrDefault("Locale", "en-us"));
            base.append("&gateway=").append("browser-gateway");
        } else {
            base.append(overrideUrl);
        }
        // encoded callback url
        base.append("&callback=http%3A%2F%2F127.0.0.1%3A").append(port).append("%2Fisul");
        // ext-node-info
        ExtNodeInfo ext = new ExtNodeInfo();
        ext.setLibVersion(config.getLibraryVersion());
        ext.setAppInfo(config.getAppInfo());
        ext.setSystemInfo(config.getSystemInfo());
        // JSONObject serializes ExtNodeInfo through its getters; the whole JSON is URL-encoded
        // into one parameter.
        JSONObject jsonObject = new JSONObject(ext);
        String strEncode = URLEncoder.encode(jsonObject.toString(), StandardCharsets.UTF_8);
        base.append("&ext-node-info=").append(strEncode);

        if (overrideUrl == null) {
            // The fragment comes after all query parameters and is added only to the configured
            // URL.
            base.append("#/auth/dispatch");
        }
    }

    /**
     * Every outcome notifies validation finished exactly once with the merged callbacks: with the
     * activation on success, with null when creation fails in any way; only unexpected exceptions
     * are logged. The license file gets the unmerged callbacks, and the license is replaced only
     * on success.
     */
    private void validateAndSaveTokens(final String activationType, final String actToken, final String sessionToken,
        final Callback[] callbacks) {
        try {
            ISULActivation activation = ISULActivation.createFromTokens(
                new LicenseFile(config, "Activation", callbacks), activationType, actToken, sessionToken);
            isulManager.setLicense(activation);
            CallbackDispatcher.notifyValidationFinished(getReason(), activation, config.mergeOptions(callbacks));
        } catch (CreateNewISULActivationException e) {
            CallbackDispatcher.notifyValidationFinished(getReason(), null, config.mergeOptions(callbacks));
        } catch (Exception e) {
            LOG.error("setActivationState validateTokensAndSaveToLicenseFile error", e);
            CallbackDispatcher.notifyValidationFinished(getReason(), null, config.mergeOptions(callbacks));
        }
    }

    private SignInCallback createDialog() {
        return new BrowserActivationDialog();
    }

    private synchronized void stopServer() {
        if (server != null) {
            // A delay of 0 stops without waiting for exchanges in progress; clearing server makes
            // the next createServer bind a new port.
            server.stop(0);
            server = null;
            LOG.info("Http Server closed!");
        }
        running.set(false);
    }

    /**
     * Splits on & and then on =, keeping values percent-encoded; a later duplicate key overwrites
     * an earlier one, e.g. a=1&b=2&a=3 gives {a=3, b=2}.
     */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new HashMap<>();
        for (String param : query.split("&")) {
            String[] entry = param.split("=");
            result.put(entry[0], entry[1]);
        }
        return result;
    }

    public String getReason() {
        return reason;
    }

    /**
     * Passed to every validation-finished notification this instance sends.
     */
    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Read in appendCallbackUrl; set before activation starts to open this page instead of the
     * configured one.
     */
    public void setOverrideUrl(String overrideUrl) {
        this.overrideUrl = overrideUrl;
    }

    public void setIsulManager(LicenseManagerImpl isulManager) {
        this.isulManager = isulManager;
    }

    public void setConfig(LicenseConfiguration config) {
        this.config = config;
    }

    public Callback[] getLocalCallbacks() {
        return localCallbacks;
    }

    /**
     * Merged with the configuration's options wherever dialogs or validation callbacks are looked
     * up.
     */
    public void setLocalCallbacks(Callback[] localCallbacks) {
        this.localCallbacks = localCallbacks;
    }
}
