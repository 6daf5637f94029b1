/*
 * The static CallbackDispatcher helpers are tested over mixed Callback arrays: merging per-call
 * and configured arrays, picking callbacks by type, and the first-match rules for windows,
 * sign-in, path errors and permission. The last test checks that validation notifications run on a
 * pool thread after the call has returned. It also checks that this thread ends once it is idle.
 */
package com.nordedex.isul;

import com.nordedex.isul.callback.Callback;
import com.nordedex.isul.callback.LogCallback;
import com.nordedex.isul.callback.PathAccessCallback;
import com.nordedex.isul.callback.PermissionCallback;
import com.nordedex.isul.callback.SignInCallback;
import com.nordedex.isul.callback.ValidationCallback;
import com.nordedex.isul.callback.WindowCallback;
import com.nordedex.isul.util.CallbackDispatcher;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CallbackDispatcherTest {
    /**
     * This no-op LogCallback matches none of the types asked for, so it serves as filler that
     * every lookup must skip.
     */
    private static final LogCallback LOG = (severity, clazz, message) -> { };

    private static SignInCallback signIn() {
        return new SignInCallback() {
            public void onSignIn(SignInController controller) { }
            public void onSignInResult(SignInController controller, boolean success, String detail) { }
        };
    }

    @Test
    void mergeAndFilterKeepOrderAndTolerateNulls() {
        PermissionCallback perCall = p -> true;
        WindowCallback configured = () -> null;
        // Per-call callbacks come first and configured ones after them, each group in its own
        // order.
        assertArrayEquals(new Callback[]{perCall, LOG, configured},
                CallbackDispatcher.mergeCallbacks(new Callback[]{perCall, LOG}, new Callback[]{configured}));
        assertArrayEquals(new Callback[]{configured}, CallbackDispatcher.mergeCallbacks(null, new Callback[]{configured}));
        assertArrayEquals(new Callback[]{perCall}, CallbackDispatcher.mergeCallbacks(new Callback[]{perCall}, null));
        // A null array counts as empty, so merging two nulls gives an empty array rather than
        // null.
        assertEquals(0, CallbackDispatcher.mergeCallbacks(null, null).length);

        PermissionCallback second = p -> false;
        Callback[] mixed = {null, perCall, LOG, null, second};
        // Nulls and callbacks of other types are dropped, and matches keep their order: here
        // perCall comes before second.
        assertEquals(List.of(perCall, second), CallbackDispatcher.filterCallbacks(PermissionCallback.class, mixed));
        // The cast passes null as the whole array rather than as one element, and the result is an
        // empty list.
        assertTrue(CallbackDispatcher.filterCallbacks(PermissionCallback.class, (Callback[]) null).isEmpty());
    }

    @Test
    void onlyTheFirstMatchingCallbackIsUsed() {
        AtomicInteger firstWindowCalls = new AtomicInteger();
        WindowCallback firstWindow = () -> { firstWindowCalls.incrementAndGet(); return null; };
        // The second callback would fail the test if asked. The first one's null answer ends the
        // search, which shows that only the first WindowCallback is consulted.
        WindowCallback secondWindow = () -> fail("only the first WindowCallback may be asked");
        assertNull(CallbackDispatcher.findWindow(new Callback[]{LOG, firstWindow, secondWindow}));
        assertEquals(1, firstWindowCalls.get());
        // With no WindowCallback present, findWindow returns null.
        assertNull(CallbackDispatcher.findWindow(new Callback[]{LOG}));

        SignInCallback firstSignIn = signIn();
        assertSame(firstSignIn, CallbackDispatcher.getSignInCallback(new Callback[]{LOG, firstSignIn, signIn()}));
        assertNull(CallbackDispatcher.getSignInCallback(new Callback[]{LOG}));

        IOException error = new IOException("denied");
        PathAccessCallback refuse = (message, access, t) -> {
            assertEquals("/x.lic", message);
            assertEquals(PathAccess.Write, access);
            assertSame(error, t);
            return false;
        };
        PathAccessCallback grant = (message, access, t) -> true;
        // handleError returns the answer of the first PathAccessCallback only, so refuse-first
        // gives false and grant-first gives true.
        assertFalse(CallbackDispatcher.handleError("/x.lic", PathAccess.Write, error, new Callback[]{refuse, grant}));
        assertTrue(CallbackDispatcher.handleError("/x.lic", PathAccess.Write, error, new Callback[]{grant, refuse}));
        // With no PathAccessCallback in the array, the error is not handled and the answer is
        // false.
        assertFalse(CallbackDispatcher.handleError("/x.lic", PathAccess.Write, error, new Callback[]{LOG}));
    }

    @Test
    void permissionIsGrantedUnlessTheFirstPermissionCallbackDeclines() {
        // With no PermissionCallback, or no array at all, permission is granted.
        assertTrue(CallbackDispatcher.isAccepted("net", new Callback[]{LOG}));
        assertTrue(CallbackDispatcher.isAccepted("net", null));
        PermissionCallback decline = p -> !p.equals("net");
        PermissionCallback accept = p -> true;
        // decline comes first and refuses "net", so the result is false even though accept follows
        // it.
        assertFalse(CallbackDispatcher.isAccepted("net", new Callback[]{LOG, decline, accept}));
        // decline refuses only "net", so for "disk" it answers true.
        assertTrue(CallbackDispatcher.isAccepted("disk", new Callback[]{decline, accept}));
    }

    @Test
    void validationCallbacksRunLaterOnAPoolThread() throws InterruptedException {
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(2);
        ConcurrentLinkedQueue<String> seen = new ConcurrentLinkedQueue<>();
        Thread caller = Thread.currentThread();
        ValidationCallback blocking = (product, status) -> {
            try {
                // This callback waits for release for up to 5 seconds, so it cannot count down
                // before the test lets it.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            seen.add(product + (Thread.currentThread() == caller ? "@caller" : "@pool"));
            done.countDown();
        };
        AtomicReference<Thread> pool = new AtomicReference<>();
        ValidationCallback plain = (product, status) -> {
            pool.set(Thread.currentThread());
            seen.add(product + (Thread.currentThread() == caller ? "@caller" : "@pool"));
            done.countDown();
        };

        // notifyValidationFinished returns null here, and the status passed in is null as well.
        assertNull(CallbackDispatcher.notifyValidationFinished("gn-prime", null, new Callback[]{blocking, LOG, plain}));
        // Right after the call returns, neither callback has counted down yet.
        assertEquals(2, done.getCount(), "callbacks must not run before the call returns");
        release.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Both entries read "@pool": neither callback ran on the calling thread.
        assertEquals(List.of("gn-prime@pool", "gn-prime@pool"), List.copyOf(seen));
        // The join allows up to 10 seconds for the idle pool thread to end before its liveness is
        // checked.
        pool.get().join(10_000);
        assertFalse(pool.get().isAlive(), "an idle pool thread must not keep the JVM alive");
    }
}
