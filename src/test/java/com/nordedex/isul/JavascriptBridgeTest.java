/*
 * Checks that the activation bridge refuses activation requests it cannot accept and leaves no
 * licence behind. The manager comes from TestLicenses.builder, so it has no pinned keys. The view
 * is an anonymous WebActivationUi whose invokeGlobalFunction queues a "name(argument)" string
 * instead of calling into a page. The ValidationCallback queues "reason:status". Each
 * setActivationState call is then matched against the next string the view queued.
 */
package com.nordedex.isul;

import com.nordedex.isul.callback.Callback;
import com.nordedex.isul.callback.ValidationCallback;
import com.nordedex.isul.impl.LicenseManagerImpl;
import com.nordedex.isul.impl.SetActivationStateResult;
import com.nordedex.isul.impl.web.JavascriptBridge;
import com.nordedex.isul.impl.web.WebActivationUi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The bridge as the manager creates it for the activation page; the page itself is left out, so
 * no display is needed: the view only records what it would hand to the page.
 */
class JavascriptBridgeTest {

    @Test
    void tokensThatFailTheirCheckAreRefusedAndNotSaved(@TempDir Path dir) throws Exception {
        // Both queues are read with timed polls, so a reply that arrives later, or from another
        // thread, is still waited for until the timeout.
        LinkedBlockingQueue<String> page = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<String> told = new LinkedBlockingQueue<>();
        ValidationCallback validation = (reason, status) -> told.add(reason + ":" + status);
        LicenseManagerImpl manager = (LicenseManagerImpl) TestLicenses.builder("http://127.0.0.1:9/", dir).build();
        WebActivationUi view = new WebActivationUi() {
            @Override
            public void invokeGlobalFunction(String functionName, String functionParameter) {
                page.add(functionName + "(" + functionParameter + ")");
            }
        };
        // This reason is what the validation callback receives as the first half of
        // "Activation:null".
        view.setReason("Activation");
        JavascriptBridge bridge = manager.getConfiguration().createJavascriptBridge(view, manager, new Callback[]{validation});

        // The token is signed by a fresh RSA key that no pin names, so the bridge answers UNKNOWN
        // and the callback is told the reason with a null status.
        bridge.setActivationState("onResult", "NODE_LOCKED", TestLicenses.unpinnedToken("NODE_LOCKED"), null);
        assertEquals("onResult(" + SetActivationStateResult.UNKNOWN + ")", page.poll(30, TimeUnit.SECONDS));
        assertEquals("Activation:null", told.poll(5, TimeUnit.SECONDS));
        bridge.setActivationState("onResult", "NODE_LOCKED", "", null);
        assertEquals("onResult(" + SetActivationStateResult.EREQUIRED_ACTIVATION_TOKEN + ")", page.poll(30, TimeUnit.SECONDS));
        // The type TRIAL is refused as an invalid activation type, even though the token "x" is
        // not empty.
        bridge.setActivationState("onResult", "TRIAL", "x", null);
        assertEquals("onResult(" + SetActivationStateResult.EINVALID_ACTIVATION_TYPE + ")", page.poll(30, TimeUnit.SECONDS));

        // None of the three refusals left a licence in memory or wrote node.lic, the node-locked
        // path the builder set.
        assertNull(manager.getLicense());
        assertFalse(Files.exists(dir.resolve("node.lic")));
    }
}
