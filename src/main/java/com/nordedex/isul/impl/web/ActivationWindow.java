/*
 * Opens a license activation page in a Swing window that hosts a JavaFX WebView, and lets the page
 * and Java call each other. show() stores the URL and, on the Swing event thread, reuses a window
 * found from the merged callback options or builds a modal dialog. It then makes it visible, while
 * browser setup is queued to run afterwards. Setup hops from Swing to the JavaFX thread to build
 * the engine and load the page. After each successful load the engine listener injects the
 * JavascriptBridge as 'jbridge', runs the injected script and removes the loading overlay.
 * callGlobalFunction() and close() are the Java-side entry points once the page is up.
 */
package com.nordedex.isul.impl.web;

import com.nordedex.isul.callback.Callback;
import com.nordedex.isul.util.CallbackDispatcher;
import com.nordedex.isul.util.IoUtils;
import com.nordedex.isul.util.MachineId;
import com.nordedex.isul.impl.LicenseManagerImpl;
import com.nordedex.isul.impl.LicenseConfiguration;
import com.nordedex.isul.impl.logging.Logger;
import com.nordedex.isul.impl.logging.LoggerFactory;
import com.sun.javafx.embed.swing.SwingNodeHelper;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

/**
 * Shows the web registration page inside a Swing window using an embedded JavaFX WebView.
 */
public class ActivationWindow {
    private  static  final Logger LOG = LoggerFactory.getLogger(ActivationWindow.class.getName());

    /**
     * Status value passed to bridge.done() when the page fails to load.
     */
    public static final String CONNECTION_ERROR = "connectionError";
    public static final String CANCELLED = "cancelled";
    public static final String ISUL_VERSION = "isul_version";
    private JavascriptBridge bridge;
    private Window window;
    private JLabel loadingLabel;
    private String url;
    private String licenseKey;
    private LicenseManagerImpl manager;
    private JFXPanel fxPanel;
    private WebView webView;
    private WebEngine webEngine;
    private LicenseConfiguration config;
    private DebugProxy debugProxy;
    /**
     * Shared by every instance; it only serves to requeue browser setup onto the Swing event
     * thread later.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    static {
        // Set once per class load before any engine exists, so every WebView created here sees
        // these network settings.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        System.setProperty("com.sun.webkit.useHTTP2Loader", "false");
    }

    public void setBridge(JavascriptBridge bridge) {
        this.bridge = bridge;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public void setManager(LicenseManagerImpl manager) {
        this.manager = manager;
    }

    public void setConfig(LicenseConfiguration config) {
        this.config = config;
    }

    /**
     * Returns true once the window work is queued, not once the page has loaded; false only when
     * queuing itself fails, for example when config is null.
     */
    public boolean show(String url, Callback[] options) {
        try {
            this.url = url;
            if (config.isShowConsole()) {
                debugProxy = new DebugProxy();
            }
            showWindow(options);
            return true;
        } catch (Exception exception) {
            LOG.error("Show WebUI Error:" + exception.getMessage(), exception );
            return false;
        }
    }

    /**
     * Does nothing until initWebView has created the engine. For parameter "it's", the script run
     * on the JavaFX thread is window['fn']('it\'s');.
     */
    public void callGlobalFunction(String functionName, final String functionParameter) {
        if(webEngine == null) {
            return;
        }
        Platform.runLater(() -> {
            String parameter = escapeJs(functionParameter);
            try{
                String script = "window['" + functionName + "']('" + parameter + "');";
                webEngine.executeScript(script);
            }catch (Exception ex){
                LOG.error("invokeGlobalJavascriptFunction error, function Name: " + functionName + ", function Parameter: " + parameter , ex);
            }
        });
    }

    /**
     * Only single quotes and backslashes get a leading backslash, enough to keep the value inside
     * a single-quoted JavaScript literal; for a\b'c the result is a\\b\'c.
     */
    protected String escapeJs(String text) {
        final StringWriter writer = new StringWriter();
        for (int i=0; i<text.length(); i++) {
            final char ch = text.charAt(i);
            switch (ch) {
                case '\'': // Fall through.
                case '\\':
                    writer.write('\\');
                    writer.write(ch);
                    break;
                default:
                    writer.write(ch);
                    break;
            }
        }
        return writer.toString();
    }

    private void showWindow(Callback[] options) {
        // setVisible(true) on an application-modal dialog blocks this runnable while still
        // dispatching events, so browser setup must already be queued before it runs, not placed
        // after it.
        SwingUtilities.invokeLater(() -> {
            Window existingWindow = CallbackDispatcher.findWindow(config.mergeOptions(options));
            window = existingWindow != null?  existingWindow : createDialog();
            initBrowserAsync(options);
            window.setVisible(true);
        });
    }

    private void showLoading() {
        loadingLabel = new JLabel("Loading activation...");
        loadingLabel.setBackground(Color.white);
        loadingLabel.setOpaque(true);
        loadingLabel.setHorizontalAlignment(SwingConstants.CENTER);

        // Swing windows take the label as a glass pane so it covers the content; a plain AWT
        // window gets it added as a child instead.
        if (window instanceof JDialog) {
            ((JDialog)(window)).setGlassPane(loadingLabel);
        } else if (window instanceof JFrame) {
            ((JFrame)(window)).setGlassPane(loadingLabel);
        } else {
            window.add(loadingLabel);
        }
        loadingLabel.setVisible(true);
    }

    private void hideLoading() {
        SwingUtilities.invokeLater(() -> {
            if (loadingLabel != null) {
                loadingLabel.setVisible(false);
            }
        });
    }

    private void initBrowserAsync(Callback[] options) {
        // Going through the executor and back onto the event thread puts setup after the current
        // runnable. The modal dialog's event loop then runs it once the window is showing.
        executor.execute(() -> SwingUtilities.invokeLater(() -> {
            long now = System.currentTimeMillis();
            showLoading();
            fxPanel = createPanel();

            initWebView(options);
            LOG.info("Took " + (System.currentTimeMillis() - now) + " ms Initialize JavaFX Browser inside AWT EDT Thread");
        }));
    }

    /**
     * Create the Swing JFXPanel and add it to the window's content
     * @return the created panel
     */
    private JFXPanel createPanel() {
        JFXPanel fxPanel = new JFXPanel();
        new SwingNodeHelper();

        // Mirrors showLoading: Swing windows get the panel in their content pane, plain AWT
        // windows get it added directly.
        if (window instanceof JDialog) {
            ((JDialog)(window)).getContentPane().add(fxPanel);
        } else if (window instanceof JFrame) {
            ((JFrame)(window)).getContentPane().add(fxPanel);
        } else {
            window.add(fxPanel);
        }
        return fxPanel;
    }

    /**
     * Init JavaFx to create WebView
     * and load the isul javascript register webpage
     */
    private void initWebView(Callback[] options) {
        // Keeps the JavaFX runtime alive when its last scene goes away, so a later activation
        // window can start another WebView.
        Platform.setImplicitExit(false);
        Platform.runLater(() -> {
            try {
                long now = System.currentTimeMillis();
                webView = new WebView();
                webEngine = webView.getEngine();
                // Listeners are bound before load() so the first load's state changes and errors
                // are not missed.
                bindEngineListeners(webEngine, options);
                Scene scene = new Scene(webView);
                fxPanel.setScene(scene);
                webEngine.load(url);
                LOG.debug("The url is loading: " + url);

                LOG.info("Took " + (System.currentTimeMillis() - now) + " ms Initialize JFX WebEngine inside the FX Thread");
            } catch (Exception e) {
                LOG.error("engine initialization failed", e);
                SwingUtilities.invokeLater(() -> loadingLabel.setText("<html>Failed to initialize registration page. Please close the window and try again or contact support with these details:<p/>Error: " + e.getMessage()));
            }
        });
    }

    /**
     * Listen to the WebEngine popup event, so that links are opened in the external browser,
     * and listen to the WebEngine load status and load errors
     * @param engine the engine of the web view
     */
    private void bindEngineListeners(WebEngine engine, Callback[] options) {
        // When the desktop can browse, the script finds the innermost hovered element with an href
        // and target _blank. That link opens in the system browser, and returning null cancels the
        // popup. Otherwise the popup loads in this same engine.
        engine.setCreatePopupHandler(pf -> {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                try {
                    String getCurrentHrefScript ="var grabCurrentHyperLinkList = document.querySelectorAll( ':hover' );" +
                            "for (i = grabCurrentHyperLinkList.length-1; i > -1; i--) {   if ( grabCurrentHyperLinkList.item(i).getAttribute('href') && grabCurrentHyperLinkList.item(i).getAttribute('target') == '_blank' ) {        grabCurrentHyperLinkList.item(i).getAttribute('href'); break;     } }";
                    Object obj = engine.executeScript(getCurrentHrefScript);
                    if (obj != null) {
                        URI uri = new URI(obj.toString());
                        SwingUtilities.invokeLater(() -> {
                            try {
                                Desktop.getDesktop().browse(uri);
                            } catch (IOException e) {
                                LOG.error("Desktop.browse failed", e);
                            }
                        });
                        return null;
                    } else {
                        return engine;
                    }
                } catch (URISyntaxException e){
                    LOG.error("Desktop.browse failed", e);
                    return engine;
                }
            }
            return engine;
        });

        // Fires on every successful load, including later navigations, so the bridge and scripts
        // are injected again into each new page.
        engine.getLoadWorker().stateProperty().addListener((obv, oldValue, newValue) -> {
            if (newValue != Worker.State.SUCCEEDED) {
                return;
            }

            JSObject win = (JSObject)engine.executeScript("window");
            //Java To Javascript: expose the isul API JavascriptBridge object as 'jbridge' for Javascript to call Java
            win.setMember("jbridge", bridge);
            engine.executeScript(IoUtils.readResource("/injections-script.js"));

            // The debug object and script are added only when show() created a DebugProxy because
            // config asked for the console.
            if (debugProxy != null) {
                win.setMember("debugProxy", debugProxy);
                engine.executeScript(IoUtils.readResource("/debug-script.js"));
            }

            hideLoading();
        });

        engine.getLoadWorker().exceptionProperty().addListener((obv, oldValue, newValue) -> {
            // The property can also change to null, which gives an empty message but still reports
            // a connection error to the bridge.
            String message = newValue == null? "": newValue.getMessage();
            LOG.warn("Load ISUL Gateway failed", message);
            SwingUtilities.invokeLater(() -> loadingLabel.setText("<html>Failed to load registration page. Please close the window and try again or contact support with these details:<p/>Error: " + message));
            bridge.done(CONNECTION_ERROR);
        });
    }

    public void close() {
        // Only the dispose is queued. clearWebUi runs at once on the caller's thread, so it can run
        // before the window is gone.
        SwingUtilities.invokeLater(()-> window.dispose());
        manager.clearWebUi();
    }

    private JDialog createDialog() {
        // A null owner with application modality blocks input to every other window of the
        // application while activation is open.
        JDialog dlg = new JDialog(null, "Activate License", Dialog.ModalityType.APPLICATION_MODAL);
        Dimension dimension = new Dimension(647, 599);
        // Windows gets 625x625, other systems 647x599; preferred and minimum are the same so the
        // dialog never shrinks below it.
        if (MachineId.isWindows()) {
            dimension = new Dimension(625, 625);
        }
        dlg.setPreferredSize(dimension);
        dlg.setMinimumSize(dimension);
        dlg.setLocationRelativeTo(null);

        return dlg;
    }

    public String getLicenseKey() {
        return licenseKey;
    }
}
