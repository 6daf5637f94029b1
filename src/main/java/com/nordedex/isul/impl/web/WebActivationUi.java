/*
 * Shows a license activation web page inside a Swing window by embedding a JavaFX WebView in a
 * JFXPanel. show stores the URL and queues window setup on the Swing event thread; that setup
 * finds or creates a window, and a single background thread posts browser creation back to the
 * Swing thread, which builds the panel and then posts WebView creation to the JavaFX thread. When
 * a page whose scheme, host and port match the loaded URL finishes loading, the Java bridge and
 * injection scripts are placed on its window object. Java then talks back to the page through
 * global function calls or by changing the location hash. config must be set before show, bridge
 * before the page finishes loading, and manager before close.
 */
package com.nordedex.isul.impl.web;

import com.nordedex.isul.callback.Callback;
import com.nordedex.isul.impl.LicenseManagerImpl;
import com.nordedex.isul.impl.LicenseConfiguration;
import com.nordedex.isul.impl.logging.Logger;
import com.nordedex.isul.impl.logging.LoggerFactory;
import com.nordedex.isul.util.CallbackDispatcher;
import com.nordedex.isul.util.MachineId;
import com.nordedex.isul.util.FileUtils;
import com.sun.javafx.embed.swing.SwingNodeHelper;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

public class WebActivationUi {

    private final static Logger log = LoggerFactory.getLogger(WebActivationUi.class.getName());

    public final static String CONNECTION_ERROR = "connectionError";
    public final static String CANCELLED = "cancelled";


    public final static String ISUL_VERSION = "isul_version";
    static {
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true"); // Allows restricted headers such as 'Host' in http requests

        // Turns off WebKit's HTTP/2 loader; it is set once when the class loads, before any
        // WebView here is created.
        System.setProperty("com.sun.webkit.useHTTP2Loader", "false");
    }

    /**
     * Read each time a page finishes loading and placed on it as window.jbridge, so the value
     * current at load time is the one the page sees.
     */
    private JavascriptBridge bridge;

    /**
     * Either a window found from the merged options or a dialog created here; it is assigned on
     * the Swing thread, and isClosed treats null as closed.
     */
    private Window window;

    /**
     * Stays null until showLoadingLabel runs on the Swing thread.
     */
    private JLabel loadingLabel;

    /**
     * The page the engine loads, and the origin that isSameOrigin compares every finished page
     * against.
     */
    private String url;
    private String reason;
    private LicenseManagerImpl manager;
    private JFXPanel fxPanel;
    private WebView webView;
    /**
     * Stays null until the JavaFX thread builds the view, so calls that arrive earlier are
     * dropped.
     */
    private WebEngine webEngine;

    private LicenseConfiguration config;

    /**
     * Created only when the config asks for the console; a non-null value makes each same-origin
     * load also get the debug script.
     */
    private DebugProxy debugProxy;

    /**
     * One thread shared by all instances; it only posts browser creation back to the Swing thread,
     * so that work runs as a separate Swing event rather than inside the one that calls
     * setVisible.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();


    public void setBridge(JavascriptBridge bridge) {
        this.bridge = bridge;
    }


    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setManager(LicenseManagerImpl manager) {
        this.manager = manager;
    }

    public void setConfig(LicenseConfiguration config) {
        this.config = config;
    }


    /**
     * Returns true once setup is queued, not once the page loads; later failures on the Swing or
     * JavaFX thread are only logged. A null config throws here, is logged, and gives false.
     */
    public boolean show(String url, Callback[] options) {
        try {
            this.url = url;
            if (config.isShowConsole()) {
                debugProxy = new DebugProxy();
            }
            initWindow(options);

            return true;
        } catch (Exception e) {
            log.error("Show WebUI Error:" + e.getMessage(), e);
        }
        return false;
    }


    /**
     * Invoke global javascript function
     *
     * @param functionName      global function name
     * @param functionParameter function parameter
     */
    public void invokeGlobalFunction(String functionName, String functionParameter) {

        // Calls made before the engine exists are dropped without a log entry.
        if (webEngine == null) {
            return;
        }

        // Script calls must run on the JavaFX thread. For example, invokeGlobalFunction("setData",
        // "it's") runs window['setData']('it\'s');.
        Platform.runLater(() -> {
            String newFunctionParameter = escapeJs(functionParameter);
            try {
                webEngine.executeScript(
                        "window['" +
                                functionName +
                                "']('" +
                                newFunctionParameter +
                                "');");
            } catch (Exception e) {
                log.error(
                        "invokeGlobalJavascriptFunction error, function Name: " +
                                functionName +
                                ", function Parameter: " +
                                newFunctionParameter, e);
            }
        });
    }

    /**
     * Reports a result by changing the page's hash route. For example, name "activate" with a null
     * error sets #/activate?result=Ok&error=, and with error "bad" it sets
     * #/activate?result=Conflict&error=bad.
     */
    public void notifyResult(String name, String error) {
        if (webEngine == null || window == null) {
            log.warn("The web engine has not initialized yet.");
            return;
        }
        Platform.runLater(() -> {
            try {
                // An error that is only whitespace counts as success.
                if (error == null || error.trim().isBlank()) {
                    webEngine.executeScript("window.location.hash = '#/" + name + "?result=Ok&error=';");
                } else {
                    webEngine.executeScript("window.location.hash = '#/" + name + "?result=Conflict&error=" + escapeJs(error) + "';");
                }
            } catch (Exception e) {
                log.error("Setting window location hash error: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Prefixes every backslash and single quote with a backslash and writes line breaks as \n and
     * \r, so the text can sit inside a single-quoted JavaScript literal. For example a\b'c becomes
     * a\\b\'c. A null argument throws.
     */
    protected String escapeJs(final String text) {
        StringWriter sw = new StringWriter();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\':
                case '\'':
                    sw.write('\\');
                    sw.write(c);
                    break;
                case '\n':
                    sw.write("\\n");
                    break;
                case '\r':
                    sw.write("\\r");
                    break;
                default:
                    sw.write(c);
            }
        }

        return sw.toString();
    }


    /**
     * The window lookup uses the caller's options merged with the configured ones; a dialog is
     * created only when no window is found.
     */
    private void initWindow(Callback[] options) {

        SwingUtilities.invokeLater(() -> {
            window = CallbackDispatcher.findWindow(config.mergeOptions(options));

            if (window == null) {
                window = createDialog();
            }

            // Browser creation is queued before setVisible because, for a modal dialog, setVisible
            // does not return until the dialog closes, while the dialog's own event loop keeps
            // running the queued work.
            initBrowserAsync(options);

            window.setVisible(true);
        });
    }

    /**
     * JDialog and JFrame get the label as their glass pane, which covers the content pane where
     * the panel goes; any other window gets it added directly.
     */
    private void showLoadingLabel() {
        loadingLabel = new JLabel("Loading activation...");
        loadingLabel.setBackground(Color.white);
        loadingLabel.setOpaque(true);
        loadingLabel.setHorizontalAlignment(SwingConstants.CENTER);
        if (window instanceof JDialog) {
            ((JDialog)window).setGlassPane(loadingLabel);
        } else if (window instanceof JFrame) {
            ((JFrame)window).setGlassPane(loadingLabel);
        } else {
            window.add(loadingLabel);
        }
        loadingLabel.setVisible(true);
    }
    /**
     * Called from the JavaFX thread, so the change is posted to the Swing thread.
     */
    private void hideLoadingLabel() {
        SwingUtilities.invokeLater(() -> {
            if (loadingLabel != null) {
                loadingLabel.setVisible(false);
            }
        });
    }

    /**
     * Runs showLoadingLabel, initFxPanel and initWebView in that order within one Swing event, so
     * the label and panel exist before the JavaFX work is queued.
     */
    private void initBrowserAsync(Callback[] options) {
        executor.execute(() -> SwingUtilities.invokeLater(() -> {
            long startTime = System.currentTimeMillis();
            showLoadingLabel();
            initFxPanel();
            initWebView(options);
            log.debug("Took " + (System.currentTimeMillis() - startTime) + " ms Initialize JavaFX Browser inside AWT EDT Thread");
        }));
    }

    /**
     * The JFXPanel might generate verbose output to the standard error stream or
     * the standard output stream.
     * Prevents JFXPanel from writing to the standard streams.
     */
    private void initFxPanel() {
        // These are set before the first JFXPanel starts the JavaFX toolkit, so its startup reads
        // them.
        System.setProperty("javafx.verbose", "false");
        System.setProperty("prism.verbose", "false");
        System.setProperty("prism.debug", "false");
        System.setProperty("prism.trace", "false");

        // Capture everything written to STDOUT and STDERR while the panel
        // is created and forward it to the log instead.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(baos);
        // The original streams are kept so the finally block can restore them even if panel
        // creation throws.
        PrintStream standardOut = System.out;
        PrintStream standardError = System.err;
        System.setErr(capture);
        System.setOut(capture);
        try {
            fxPanel = new JFXPanel();
            new SwingNodeHelper();
            if (window instanceof JDialog) {
                ((JDialog)window).getContentPane().add(fxPanel);
            } else if (window instanceof JFrame) {
                ((JFrame)window).getContentPane().add(fxPanel);
            } else {
                window.add(fxPanel);
            }
        } finally {
            // Flushes the capture stream, which is still installed here, so all buffered text
            // reaches the buffer before it is read.
            System.out.flush();
            System.err.flush();
            String capturedOutput = baos.toString();
            System.setOut(standardOut);
            System.setErr(standardError);
            // Each captured line becomes one debug entry; empty output still yields one empty
            // entry, because splitting an empty string gives one element.
            for (String s : capturedOutput.split("\n")) {
                log.debug(s);
            }
        }
    }

    private void initWebView(Callback[] options) {

        // Keep the JavaFX runtime alive when its last window is closed
        Platform.setImplicitExit(false);

        // The WebView must be created on the JavaFX thread, which the JFXPanel has started by now.
        Platform.runLater(() -> {
            try {

                long startTime = System.currentTimeMillis();
                webView = new WebView();

                webEngine = webView.getEngine();

                // Listeners are attached before load so that the first load's state changes are
                // seen.
                attachListeners(webEngine, options);

                Scene scene = new Scene(webView);

                // Show the web view inside the Swing panel
                fxPanel.setScene(scene);

                webEngine.load(url);

                log.error("The url is loading: " + url);

                log.debug("Took " + (System.currentTimeMillis() - startTime) + " ms Initialize JFX WebEngine inside the FX Thread");

            } catch (Exception ex) {
                log.error("engine initialization failed", ex);

                // The label exists here because showLoadingLabel ran earlier in the same Swing
                // event that queued this task.
                SwingUtilities.invokeLater(() ->
                        loadingLabel.setText("<html>Failed to initialize activation page. Please close the window and " +
                                "try again or contact support with these details:<p/>Error: " + ex.getMessage()));
            }
        });
    }


    private void attachListeners(WebEngine webEngine, Callback[] options) {

        // Open target="_blank" links in the desktop browser instead of a popup
        webEngine.setCreatePopupHandler((PopupFeatures p) -> {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                try {
                    // Walks the hovered elements from last to first, so nested matches come before
                    // their ancestors. The script's completion value is the href of the first
                    // element found that has both an href and target _blank.
                    String script = "var grabCurrentHyperLinkList = document.querySelectorAll( ':hover' );"
                            + "for (i = grabCurrentHyperLinkList.length-1; i > -1; i--) {   if ( grabCurrentHyperLinkList.item(i).getAttribute('href') && "
                            + "grabCurrentHyperLinkList.item(i).getAttribute('target') == '_blank' ) {        grabCurrentHyperLinkList.item(i).getAttribute('href'); break;     } }";
                    Object obj = webEngine.executeScript(script);
                    if (obj == null) {
                        // Returning the same engine opens the popup's content in the current view.
                        return webEngine;
                    }

                    URI uri = new URI(obj.toString());
                    SwingUtilities.invokeLater(() -> {
                        try {
                            Desktop.getDesktop().browse(uri);
                        } catch (IOException e1) {
                            log.error("Desktop.browse failed", e1);
                        }
                    });
                    // Returning null cancels the popup after the link is handed to the desktop
                    // browser.
                    return null;
                } catch (URISyntaxException e) {
                    log.error("Desktop.browse failed", e);
                }
            }
            // Also reached when the desktop cannot browse or the href is not a valid URI.
            return webEngine;
        });


        // Perform DOM data initialization
        webEngine.getLoadWorker().stateProperty().addListener((ov, oldValue, newValue) -> {
            // Runs on the JavaFX thread after every state change, including later navigations
            // inside the view; only finished loads go on.
            if (newValue != Worker.State.SUCCEEDED) {
                return;
            }

            // Only pages from the activation page's origin get access to the Java bridge
            String location = webEngine.getLocation();
            if (location == null || !isSameOrigin(location)) {
                log.warn("Not exposing the Java bridge to page: " + location);
                // Rejected pages still get the label hidden, so they are shown without the bridge.
                hideLoadingLabel();
                return;
            }

            // Expose the Java bridge to the page's JavaScript
            JSObject jsobj = (JSObject) webEngine.executeScript("window");
            jsobj.setMember("jbridge", bridge);

            // Load injections javascript to the web view after bridge has been initialized
            webEngine.executeScript(FileUtils.readResourceAsString("/injections-script.js"));

            if (debugProxy != null) {
                // Expose the debug proxy to the page's JavaScript
                jsobj.setMember("debugProxy", debugProxy);
                webEngine.executeScript(FileUtils.readResourceAsString("/debug-script.js"));
            }

            // Remove loading message, application is ready
            hideLoadingLabel();
        });

        webEngine.getLoadWorker().exceptionProperty()
                .addListener((ObservableValue<? extends Throwable> observable, Throwable oldValue, Throwable newValue) -> {
                    // The property returns to null when a new load starts; only real failures are
                    // logged.
                    if (newValue == null) {
                        return;
                    }

                    StringWriter writer = new StringWriter();
                    newValue.printStackTrace(new PrintWriter(writer));
                    log.warn("Failed to load activation page", writer.toString());
                });

    }


    /**
     * Matching needs equal schemes, hosts and effective ports. For example, an https URL with no
     * port matches an https URL with port 443 on the same host in other letter case, but http and
     * https never match.
     */
    private boolean isSameOrigin(String location) {
        try {
            URI expected = new URI(url);
            URI actual = new URI(location);
            String scheme = expected.getScheme();
            // An expected URL with no scheme matches nothing.
            if (scheme == null || !scheme.equalsIgnoreCase(actual.getScheme())) {
                return false;
            }
            // Lowercasing uses the root locale so that host comparison does not depend on the
            // default locale. Two URIs without a host both give null and count as equal.
            String expectedHost = expected.getHost() == null ? null : expected.getHost().toLowerCase(Locale.ROOT);
            String actualHost = actual.getHost() == null ? null : actual.getHost().toLowerCase(Locale.ROOT);
            return Objects.equals(expectedHost, actualHost)
                    && effectivePort(expected) == effectivePort(actual);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * An explicit port wins; otherwise https maps to 443 and http to 80. Other schemes give -1, so
     * two of them without ports compare equal.
     */
    private static int effectivePort(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            return 443;
        }
        if ("http".equalsIgnoreCase(uri.getScheme())) {
            return 80;
        }
        return -1;
    }

    public void close() {
        // The dispose is queued on the EDT, but clearWebUi runs right away on the caller's thread, so
        // it can run before the window is gone.
        SwingUtilities.invokeLater(() -> window.dispose());

        // Tells the manager to drop its reference to this UI.
        manager.clearWebUi();
    }

    public boolean isClosed() {
        // True before any window has been assigned, and after the window has been disposed or
        // hidden.
        return window == null || !window.isShowing();
    }

    /**
     * The dialog has no owner and is application-modal, so it blocks input to the application's
     * other windows. It is 625 by 625 on Windows and 647 by 599 elsewhere, uses that size as both
     * preferred and minimum, and is centered on the screen.
     */
    private JDialog createDialog() {
        JDialog jDialog = new JDialog(null, "Activate License", Dialog.ModalityType.APPLICATION_MODAL);
        Dimension preferredSize = new Dimension(647, 599);
        if (MachineId.isWindows()) {
            preferredSize = new Dimension(625, 625);
        }
        jDialog.setPreferredSize(preferredSize);
        jDialog.setMinimumSize(preferredSize);
        jDialog.setLocationRelativeTo(null);
        return jDialog;
    }

    public String getReason() {
        return reason;
    }

}
