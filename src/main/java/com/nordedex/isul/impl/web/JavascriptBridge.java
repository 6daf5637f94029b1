/*
 * Exposes methods that the activation web page calls from JavaScript, each run on its own
 * short-lived background thread with a 45-second limit. Replies reach the page by invoking a named
 * global function through WebActivationUi, and validation outcomes reach the merged callbacks
 * through CallbackDispatcher. setActivationState turns tokens into a license on the shared
 * manager, done closes the UI and routes the exit code, and openExternalBrowser either hands off
 * to the manager's browser activation or opens a plain URL.
 */
package com.nordedex.isul.impl.web;

import com.nordedex.isul.CreateNewISULActivationException;
import com.nordedex.isul.ISULActivation;
import com.nordedex.isul.LicenseFile;
import com.nordedex.isul.callback.Callback;
import com.nordedex.isul.data.ISULTokenValidationResultCode;
import com.nordedex.isul.impl.LicenseManagerImpl;
import com.nordedex.isul.impl.LicenseConfiguration;
import com.nordedex.isul.impl.ExtNodeInfo;
import com.nordedex.isul.impl.SetActivationStateResult;
import com.nordedex.isul.impl.logging.Logger;
import com.nordedex.isul.impl.logging.LoggerFactory;
import com.nordedex.isul.util.CallbackDispatcher;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.json.JSONObject;

/**
 * ISUL api bridge in javascript
 */
@SuppressWarnings({"unused", "RedundantSuppression"})
public class JavascriptBridge {
    private static final Logger LOG = LoggerFactory.getLogger("JavascriptBridge");

    private final WebActivationUi ui;
    private final LicenseConfiguration config;
    private final LicenseManagerImpl isulManager;
    private final Callback[] localCallbacks;

    // How long a bridge call may run before runWithTimeout interrupts it.
    private static final int TIMEOUT_SECONDS = 45;

    public JavascriptBridge(WebActivationUi ui, LicenseConfiguration config, LicenseManagerImpl isulManager,
        Callback[] localCallbacks) {
        this.ui = ui;
        this.config = config;
        this.isulManager = isulManager;
        this.localCallbacks = localCallbacks;
    }

    // Called from JavaScript
    public void getExtNodeInfo(String callbackName) {
        // Sends the same library, app and system details the browser flow puts in ext-node-info,
        // as a JSON string argument to callbackName.
        runWithTimeout(() -> {
            // Naming the worker thread after the call makes it recognizable in logs and thread
            // dumps; the thread ends with its executor.
            Thread.currentThread().setName("getExtNodeInfo");
            ExtNodeInfo ext = new ExtNodeInfo();
            ext.setLibVersion(config.getLibraryVersion());
            ext.setAppInfo(config.getAppInfo());
            ext.setSystemInfo(config.getSystemInfo());
            ui.invokeGlobalFunction(callbackName, new JSONObject(ext).toString());
        });
    }

    // Called from JavaScript
    public void setActivationState(String callbackName, final String activationTypeString, final String activationToken,
            String sessionToken) {
        // The page always gets exactly one reply, OK, a mapped error code or UNKNOWN, sent before
        // the callbacks are notified; the manager's license changes only on success.
        runWithTimeout(() -> {
            Thread.currentThread().setName("setActivationState");

            try {
                ISULActivation activation = ISULActivation.createFromTokens(
                        new LicenseFile(config, "Activation", localCallbacks), activationTypeString, activationToken,
                        sessionToken);

                isulManager.setLicense(activation);
                ui.invokeGlobalFunction(callbackName, SetActivationStateResult.OK.toString());
                CallbackDispatcher.notifyValidationFinished(ui.getReason(),
                        activation, config.mergeOptions(localCallbacks));
            } catch (CreateNewISULActivationException e) {
                SetActivationStateResult result = toResult(e);
                ui.invokeGlobalFunction(callbackName, result.toString());
                CallbackDispatcher.notifyValidationFinished(ui.getReason(),
                        null, config.mergeOptions(localCallbacks));
            } catch (Exception e) {
                LOG.error("setActivationState validateTokensAndSaveToLicenseFile error", e);
                ui.invokeGlobalFunction(callbackName, SetActivationStateResult.UNKNOWN.toString());
                CallbackDispatcher.notifyValidationFinished(ui.getReason(),
                        null, config.mergeOptions(localCallbacks));
            }
        });
    }

    // Matches the error code string against enum names, e.g. InvalidSessionToken gives
    // EINVALID_SESSION_TOKEN; null or any code not listed falls back to UNKNOWN.
    private static SetActivationStateResult toResult(CreateNewISULActivationException e) {
        String errorCode = e.getErrorCode();

        SetActivationStateResult result = SetActivationStateResult.UNKNOWN;
        if (ISULTokenValidationResultCode.InvalidActivationType.name().equals(errorCode)) {
            result = SetActivationStateResult.EINVALID_ACTIVATION_TYPE;
        } else if (ISULTokenValidationResultCode.InvalidSessionToken.name().equals(errorCode)) {
            result = SetActivationStateResult.EINVALID_SESSION_TOKEN;
        } else if (ISULTokenValidationResultCode.RequiredActivationToken.name().equals(errorCode)) {
            result = SetActivationStateResult.EREQUIRED_ACTIVATION_TOKEN;
        } else if (ISULTokenValidationResultCode.InvalidActivationToken.name().equals(errorCode)) {
            result = SetActivationStateResult.EINVALID_ACTIVATION_TOKEN;
        } else if (ISULTokenValidationResultCode.InvalidNodeFingerprint.name().equals(errorCode)) {
            result = SetActivationStateResult.EINVALID_NODE_FINGERPRINT;
        }

        return result;
    }

    // Called from JavaScript
    public void done(String exitCode) {
        runWithTimeout(() -> {
            Thread.currentThread().setName("done(exitCode=" + exitCode + ")");
            final Callback[] callbacks = config.mergeOptions(localCallbacks);
            try {
                // close runs first for every exit code; if it throws, the switch is skipped and
                // the error is only logged.
                ui.close();
                switch (exitCode) {
                    case "LEGACY_SERVER":
                    case "SN_ACTIVATION":
                        LOG.info("Fallback method called",
                                "The fallback exitCode is: " + exitCode);
                        // LEGACY_SERVER and SN_ACTIVATION are offered to the callbacks as
                        // fallbacks; a refusal is only logged.
                        if (!CallbackDispatcher.isAccepted(exitCode, callbacks)) {
                            LOG.warn("Fallback method failed",
                                    "The fallback exitCode is: " + exitCode);
                        }
                        break;
                    case "Ok":
                        break;
                    case "VIEWER_MODE":
                        LOG.info("Switching to viewer mode");
                        // VIEWER_MODE ends without a validation notification and only registers
                        // the log callbacks.
                        CallbackDispatcher.registerLogCallbacks(callbacks);
                        break;
                    default:
                        LOG.debug("done() method in JavascriptBridge getting unexpected exitCode: " + exitCode);
                        // Any unlisted code is treated as a finished validation with no
                        // activation.
                        CallbackDispatcher.notifyValidationFinished(ui.getReason(),
                                null, callbacks);
                        break;
                }
            } catch (Exception e) {
                LOG.error("An unknown error occurred while dealing with the javascript bridge method: done()", e);
            }
        });
    }

    // Called from JavaScript
    public void openExternalBrowser(String actionCode, String url) {
        runWithTimeout(() -> {
            Thread.currentThread().setName("openExternalBrowser(actionCode=" + actionCode + ")");
            LOG.info("Opening on external browser, actionCode: " + actionCode + ", url: " + url);
            if ("BROWSER_ACTIVATION".equals(actionCode)) {
                LOG.info("Activating ISUL activation on external browser");
                // Passes url, the UI's reason and the unmerged local callbacks to the manager's
                // browser activation.
                isulManager.activateViaSosWithCallback(url, ui.getReason(), localCallbacks);
            } else {
                LOG.info("Opening url (" + url + ") on external browser");
                // Other action codes just open url on the Swing thread; failures are logged and
                // nothing is reported to the page.
                SwingUtilities.invokeLater(() -> {
                    try {
                        if (!Desktop.isDesktopSupported()) {
                            LOG.debug("The system cannot support opening a browser for accessing url: " + url);
                            return;
                        }
                        Desktop.getDesktop().browse(new URI(url));
                    } catch (IOException e) {
                        LOG.error("Desktop.browse failed", e);
                    } catch (URISyntaxException e) {
                        LOG.error("Wrong URL to be opened: " + url, e);
                    }
                });
            }
        });

    }

    // Returns at once. A fresh single-thread executor runs the task and cancels it with
    // interruption after 45 seconds; delayed tasks still run after shutdown by default, so each
    // executor ends only once that cancel fires, even when the task finished early, and a task
    // that ignores interruption keeps running.
    private void runWithTimeout(final Runnable runnable) {
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        Future<?> job = timer.submit(runnable);
        timer.schedule(() -> job.cancel(true), TIMEOUT_SECONDS, TimeUnit.SECONDS);
        timer.shutdown();
    }
}
