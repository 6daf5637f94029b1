/*
 * Routes library events to caller-supplied callbacks by picking, out of a plain Callback array,
 * the entries that implement one callback interface. Each lookup goes through filterCallbacks,
 * which keeps array order and drops null entries. Queries that need one answer (window, sign-in,
 * permission, path error) ask only the first match, while log, completion and validation notices
 * go to every match. Only validation notices go through the shared thread pool; everything else
 * runs on the caller's thread.
 */
package com.nordedex.isul.util;

import com.nordedex.isul.ISULActivation;
import com.nordedex.isul.LogSeverity;
import com.nordedex.isul.PathAccess;
import com.nordedex.isul.callback.Callback;
import com.nordedex.isul.callback.CompletionCallback;
import com.nordedex.isul.callback.LogCallback;
import com.nordedex.isul.callback.PathAccessCallback;
import com.nordedex.isul.callback.PermissionCallback;
import com.nordedex.isul.callback.SignInCallback;
import com.nordedex.isul.callback.ValidationCallback;
import com.nordedex.isul.callback.WindowCallback;
import com.nordedex.isul.impl.logging.LogTargets;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class CallbackDispatcher {
    /**
     * A shared pool of three threads runs the validation callbacks. Nothing in this class shuts it
     * down; idle threads end after a second, so the pool does not keep the JVM alive.
     */
    private static final ThreadPoolExecutor EXECUTOR =
            new ThreadPoolExecutor(3, 3, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    static {
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    private CallbackDispatcher() {
    }

    /**
     * Entries of current come before those of added, and a null or empty array adds nothing, so
     * the result is a new array, possibly empty but never null; null elements inside the inputs
     * are kept and only dropped later by filterCallbacks.
     */
    public static Callback[] mergeCallbacks(Callback[] current, Callback[] added) {
        List<Callback> callbacks = new ArrayList<>();
        if (current != null && current.length > 0) {
            callbacks.addAll(Arrays.asList(current));
        }
        if (added != null && added.length > 0) {
            callbacks.addAll(Arrays.asList(added));
        }
        return callbacks.toArray(Callback[]::new);
    }

    /**
     * Returns the window of the first WindowCallback, or null when there is none.
     */
    public static Window findWindow(Callback[] callbacks) {
        List<WindowCallback> windowCallbacks = filterCallbacks(WindowCallback.class, callbacks);
        if (!windowCallbacks.isEmpty()) {
            return windowCallbacks.get(0).getWindow();
        }
        return null;
    }

    /**
     * Returns the first SignInCallback, or null, so callers can tell when none was supplied.
     */
    public static SignInCallback getSignInCallback(final Callback[] callbacks) {
        List<SignInCallback> signInCallbacks = filterCallbacks(SignInCallback.class, callbacks);
        if (!signInCallbacks.isEmpty()) {
            return signInCallbacks.get(0);
        }
        return null;
    }

    /**
     * The filtering and the calls happen on a pool thread, so status is returned before any
     * callback has run, and notices from different calls can run at once on up to three threads;
     * an exception from one callback ends the loop for the rest of that batch.
     */
    public static ISULActivation notifyValidationFinished(String reason, ISULActivation status, Callback[] callbacks) {
        EXECUTOR.execute(() -> {
            for (var callback : filterCallbacks(ValidationCallback.class, callbacks)) {
                callback.onValidationFinished(reason, status);
            }
        });
        return status;
    }

    /**
     * Only the first PermissionCallback decides; with none present the permission counts as
     * granted.
     */
    public static boolean isAccepted(String permission, Callback[] callbacks) {
        List<PermissionCallback> permissionCallbacks =
                filterCallbacks(PermissionCallback.class, callbacks);
        if (!permissionCallbacks.isEmpty()) {
            return permissionCallbacks.get(0).accept(permission);
        }
        return true;
    }

    /**
     * Runs every CompletionCallback synchronously, in array order.
     */
    public static void notifyCompletedCallbacks(Callback[] callbacks) {
        for (var callback : filterCallbacks(CompletionCallback.class, callbacks)) {
            callback.notifyCompleted();
        }
    }

    /**
     * Returns the first PathAccessCallback's answer, or false (not handled) when there is none.
     */
    public static boolean handleError(String message, PathAccess access, Throwable throwable, Callback[] callbacks) {
        List<PathAccessCallback> pathAccessCallbacks =
                filterCallbacks(PathAccessCallback.class, callbacks);
        if (!pathAccessCallbacks.isEmpty()) {
            return pathAccessCallbacks.get(0).handleError(message, access, throwable);
        }
        return false;
    }

    /**
     * Sends the message to every LogCallback synchronously, in array order.
     */
    public static void log(LogSeverity severity, String className, String message, Callback[] callbacks) {
        for (var callback : filterCallbacks(LogCallback.class, callbacks)) {
            callback.log(severity, className, message);
        }
    }

    /**
     * A null or empty array gives a new empty list; otherwise nulls and non-instances are skipped
     * and the order is kept, and R extends T lets the array be typed as any Callback subtype.
     */
    public static <T extends Callback, R extends T> List<R> filterCallbacks(Class<R> type, T[] callbacks) {
        List<R> retVal = new ArrayList<>();
        if (callbacks == null || callbacks.length == 0) {
            return retVal;
        }
        return Arrays.stream(callbacks)
                .filter(i -> i != null)
                .filter(i -> type.isInstance(i))
                .map(type::cast)
                .collect(Collectors.toList());
    }

    /**
     * setTargets is called only when at least one LogCallback is found, so an array without one
     * leaves earlier log targets in place.
     */
    public static void registerLogCallbacks(Callback[] callbacks) {
        List<LogCallback> list = new ArrayList<>();
        for (LogCallback cb : filterCallbacks(LogCallback.class, callbacks)) {
            list.add(cb);
        }
        if (!list.isEmpty()) {
            LogTargets.setTargets(list.toArray(LogCallback[]::new));
        }
    }
}
