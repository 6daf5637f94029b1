/*
 * Shows a license activation page in a JavaFX WebView embedded in a Swing window and links the
 * page to Java through a JavascriptBridge. The setters must run before showWebUi, because settings
 * is read there, bridge on each page load and manager in close. Work crosses three threads. The
 * Swing event thread picks or creates the window, a shared executor queues the panel set-up back
 * onto that thread, and the JavaFX thread builds the WebView and loads the url. A successful load
 * injects the bridge and scripts and hides the loading label, while a load error reports
 * CONNECTION_ERROR through bridge.done.
 */
package com.nordedex.isul.impl.web;

import com.nordedex.isul.callback.Callback;
import com.nordedex.isul.impl.LicenseManagerImpl;
import com.nordedex.isul.impl.LicenseConfiguration;
import com.nordedex.isul.impl.logging.Logger;
import com.nordedex.isul.impl.logging.LoggerFactory;
import com.nordedex.isul.util.CallbackDispatcher;
import com.nordedex.isul.util.IoUtils;
import com.nordedex.isul.util.MachineId;
import com.sun.javafx.embed.swing.SwingNodeHelper;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

public class ActivationWebView {

    private static final Logger LOG = LoggerFactory.getLogger(ActivationWebView.class.getName());

    /**
     * Passed to bridge.done when the page fails to load.
     */
    public static final String CONNECTION_ERROR = "connectionError";
    public static final String CANCELLED = "cancelled";
    public static final String ISUL_VERSION = "isul_version";

    static {
        // Allow restricted request headers and disable the WebKit HTTP/2 loader.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        System.setProperty("com.sun.webkit.useHTTP2Loader", "false");
    }

    private JavascriptBridge bridge;
    private Window window;
    private JLabel loadingLabel;
    private String url;
    private String licenseKey;
    private LicenseManagerImpl manager;
    private JFXPanel fxPanel;
    private WebView webView;
    /**
     * engine, webView and fxPanel stay null until the browser is built on the JavaFX and event
     * threads.
     */
    private WebEngine engine;
    private LicenseConfiguration settings;
    private DebugProxy debugProxy;

    /**
     * This field is static, so every instance shares one worker thread. Each task only posts work
     * back to the event thread, so it finishes almost at once.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void setBridge(JavascriptBridge bridge) {
        this.bridge = bridge;
    }

    public void setLicenseKey(String key) {
        this.licenseKey = key;
    }

    public void setManager(LicenseManagerImpl manager) {
        this.manager = manager;
    }

    public void setSettings(LicenseConfiguration settings) {
        this.settings = settings;
    }

    /**
     * Returns true once the dialog is queued on the event thread. Failures during window, JavaFX
     * or page set-up happen later on other threads and do not change this result.
     */
    public boolean showWebUi(String url, Callback[] options) {
        try {
            this.url = url;
            if (settings.isShowConsole()) {
                debugProxy = new DebugProxy();
            }
            showDialog(options);
            return true;
        } catch (Exception e) {
            LOG.error("Show WebUI Error:" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Invokes a global javascript function on the loaded page with a single string argument.
     *
     * @param functionName  The name of the global javascript function to invoke
     * @param functionParam The string parameter to pass to the function. Must not be null
     */
    public void invokeGlobalJavascriptFunction(String functionName, String functionParam) {
        // engine is assigned on the JavaFX thread in initializeWebView, and calls made before that
        // are dropped, not queued.
        if (engine == null) return;
        Platform.runLater(() -> {
            String escaped = escapeJavascript(functionParam);
            //language=JS
            String script = "window['" + functionName + "']('" + escaped + "');";
            try {
                engine.executeScript(script);
            } catch (Exception e) {
                LOG.error("invokeGlobalJavascriptFunction error, function Name: " + functionName + ", function Parameter: " + escaped, e);
            }
        });
    }

    /**
     * Backslash and single quote are escaped, each character on its own, and line breaks are
     * written as \n and \r. Example: it's\x becomes it\'s\\x.
     */
    protected String escapeJavascript(String original) {
        StringWriter escaped = new StringWriter();
        for (int i = 0; i < original.length(); i++) {
            char nextChar = original.charAt(i);
            switch (nextChar) {
                case '\\':
                case '\'':
                    escaped.write('\\');
                    escaped.write(nextChar);
                    break;
                case '\n':
                    escaped.write("\\n");
                    break;
                case '\r':
                    escaped.write("\\r");
                    break;
                default:
                    escaped.write(nextChar);
                    break;
            }
        }
        return escaped.toString();
    }


    /**
     * Shows the activation dialog on the Swing event thread and starts loading the browser.
     */
    private void showDialog(Callback[] options) {
        // A window found among the merged options is reused; otherwise a modal dialog is created.
        // initializeBrowser is called before setVisible because, for a modal dialog, setVisible
        // does not return until the dialog closes.
        SwingUtilities.invokeLater(() -> {
            Window w = CallbackDispatcher.findWindow(settings.mergeOptions(options));
            if (null == w) {
                w = createDialog();
            }
            window = w;
            initializeBrowser(options);
            window.setVisible(true);
        });
    }

    /**
     * For JDialog and JFrame the label becomes the glass pane, which lies over the fxPanel added
     * later to the content pane. Other windows get the label added directly.
     */
    private void showLoadingLabel() {
        loadingLabel = new JLabel("Loading activation...");
        loadingLabel.setBackground(Color.white);
        loadingLabel.setOpaque(true);
        loadingLabel.setHorizontalAlignment(JLabel.CENTER);
        if (window instanceof JDialog) {
            ((JDialog) window).setGlassPane(loadingLabel);
        } else if (window instanceof JFrame) {
            ((JFrame) window).setGlassPane(loadingLabel);
        } else {
            window.add(loadingLabel);
        }
        loadingLabel.setVisible(true);
    }

    /**
     * This is called from the JavaFX load listener, so the change is posted to the event thread.
     */
    private void hideLoadingLabel() {
        SwingUtilities.invokeLater(() -> {
            if (loadingLabel != null) {
                loadingLabel.setVisible(false);
            }
        });
    }

    private void initializeBrowser(Callback[] options) {
        // Because of the executor hop, the build runs in a later event-thread task than
        // showDialog's, and the modal dialog's event loop runs it while setVisible is still
        // blocked.
        executor.execute(() -> SwingUtilities.invokeLater(() -> {
            long start = System.currentTimeMillis();
            showLoadingLabel();
            initializeJavaFx();
            initializeWebView(options);
            LOG.debug("Took " + (System.currentTimeMillis() - start) + " ms Initialize JavaFX Browser inside AWT EDT Thread");
        }));
    }

    private void initializeJavaFx() {
        // The verbose flags are switched off so JavaFX prints no diagnostics; what start-up still
        // prints is captured below and written to the debug log.
        System.setProperty("javafx.verbose", "false");
        System.setProperty("prism.verbose", "false");
        System.setProperty("prism.debug", "false");
        System.setProperty("prism.trace", "false");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);

        // Save the old System.out and System.err
        PrintStream old = System.out;
        PrintStream err = System.err;
        // Capture the verbose JavaFX output
        System.setErr(ps);
        System.setOut(ps);
        // System.out and System.err are swapped for the whole JVM during this span, so output from
        // any thread in that time also lands in the buffer.
        try {
            // Creating the first JFXPanel starts the JavaFX runtime, and that start is what makes
            // Platform.runLater usable in initializeWebView.
            fxPanel = new JFXPanel();
            new SwingNodeHelper();
            if (window instanceof JDialog) {
                ((JDialog) window).getContentPane().add(fxPanel);
            } else if (window instanceof JFrame) {
                ((JFrame) window).getContentPane().add(fxPanel);
            } else {
                window.add(fxPanel);
            }
        } finally {
            // Because this runs in finally, the streams are restored even if building the panel
            // throws. The captured text is then logged one line at a time.
            System.out.flush();
            System.err.flush();
            String[] verboseLines = baos.toString().split("\n");
            // Put things back
            System.setOut(old);
            System.setErr(err);
            for (String verboseLine : verboseLines) {
                LOG.debug(verboseLine);
            }
        }
    }

    private void initializeWebView(Callback[] options) {
        // The JavaFX runtime keeps running after its last window closes, so a later showWebUi can
        // still post work with Platform.runLater.
        Platform.setImplicitExit(false);

        // The WebView is created on the JavaFX thread, and the listeners are attached before load
        // so they see the state changes of the first load.
        Platform.runLater(() -> {
            try {
                long start = System.currentTimeMillis();
                webView = new WebView();
                engine = webView.getEngine();
                attachListeners(engine, options);
                Scene scene = new Scene(webView);
                fxPanel.setScene(scene);
                engine.load(url);
                LOG.info("The url is loading: " + url);
                LOG.debug("Took " + (System.currentTimeMillis() - start) + " ms Initialize JFX WebEngine inside the FX Thread");
            } catch (Exception e) {
                LOG.error("engine initialization failed", e);
                SwingUtilities.invokeLater(() -> {
                    loadingLabel.setText("<html>Failed to initialize registration page. Please close the window and try again or contact support with these details:<p/>Error: " + e.getMessage());
                });
            }
        });
    }

    private void attachListeners(WebEngine engine, Callback[] options) {
        // Returning null blocks the popup, and returning engine loads it in this same view. When
        // the desktop can browse, the script walks the hovered elements from the innermost outward
        // to find an href with target _blank, and that link opens in the system browser.
        engine.setCreatePopupHandler((PopupFeatures config) -> {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                try {
                    //language=javascript
                    String js = "var grabCurrentHyperLinkList = document.querySelectorAll( ':hover' );" +
                            "for (i = grabCurrentHyperLinkList.length-1; i > -1; i--) {   " +
                            "if ( grabCurrentHyperLinkList.item(i).getAttribute('href') && " +
                            "grabCurrentHyperLinkList.item(i).getAttribute('target') == '_blank' ) {" +
                            "        grabCurrentHyperLinkList.item(i).getAttribute('href'); " +
                            "break;     } }";
                    // A null result from the script makes the popup load in this view.
                    Object link = engine.executeScript(js);
                    if (null == link) {
                        return engine;
                    }
                    final URI uri = new URI(link.toString());
                    // browse runs on the event thread, and the handler returns null without
                    // waiting for it.
                    SwingUtilities.invokeLater(() -> {
                        try {
                            Desktop.getDesktop().browse(uri);
                        } catch (IOException e) {
                            LOG.error("Desktop.browse failed", e);
                        }
                    });
                    return null;
                } catch (URISyntaxException e) {
                    LOG.error("Desktop.browse failed", e);
                    return engine;
                }
            } else {
                return engine;
            }
        });

        // This runs after every successful load, including later navigations, so jbridge and the
        // scripts are added to each new page. jbridge is set before injections-script.js runs, so
        // it is already present while that script executes. debugProxy and its script are added
        // only when the console is enabled.
        engine.getLoadWorker().stateProperty().addListener((ov, oldState, newState) -> {
            if (newState != Worker.State.SUCCEEDED) {
                return;
            }
            JSObject jsobj = (JSObject) engine.executeScript("window");
            jsobj.setMember("jbridge", bridge);

            //language=javascript
            String javascript = IoUtils.readResource("/injections-script.js");
            engine.executeScript(javascript);
            if (debugProxy != null) {
                jsobj.setMember("debugProxy", debugProxy);
                //language=javascript
                String debugScript = IoUtils.readResource("/debug-script.js");
                engine.executeScript(debugScript);
            }
            hideLoadingLabel();
        });
        // This fires on every change of the load exception, including a reset to null, which gives
        // an empty message. The label text is set on the event thread, while bridge.done is called
        // on the JavaFX thread.
        engine.getLoadWorker().exceptionProperty().addListener((value, oldValue, newValue) -> {
            String exceptionMsg = null == newValue ? "" : newValue.getMessage();
            LOG.warn("Load ISUL Gateway failed", exceptionMsg);
            SwingUtilities.invokeLater(() -> {
                loadingLabel.setText("<html>Failed to load registration page. Please close the window and try again or contact support with these details:<p/>Error: " + exceptionMsg);
            });
            bridge.done(CONNECTION_ERROR);
        });
    }


    /**
     * window must already have been set by showDialog; its dispose is queued on the event thread.
     */
    public void close() {
        SwingUtilities.invokeLater(() -> {
            window.dispose();
        });
        // clearWebUi runs on the calling thread, possibly before the dispose queued above has
        // happened.
        manager.clearWebUi();
    }

    /**
     * With a null owner and APPLICATION_MODAL, setVisible blocks its caller and the application's
     * other windows until the dialog closes. Minimum and preferred size are equal, 647 by 599 or
     * 625 by 625 on Windows, so the dialog cannot shrink below that size.
     */
    private JDialog createDialog() {
        JDialog dialog = new JDialog(null, "Activate License", Dialog.ModalityType.APPLICATION_MODAL);
        Dimension size = new Dimension(647, 599);
        if (MachineId.isWindows()) {
            size = new Dimension(625, 625);
        }
        dialog.setPreferredSize(size);
        dialog.setMinimumSize(size);
        dialog.setLocationRelativeTo(null);
        return dialog;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

}
