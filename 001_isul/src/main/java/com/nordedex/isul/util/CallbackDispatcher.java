package com.nordedex.isul.util;

import com.nordedex.isul.ISULActivation;
import com.nordedex.isul.LogSeverity;
import com.nordedex.isul.PathAccess;
import com.nordedex.isul.callback.ActivationInfo;
import com.nordedex.isul.callback.LogCallback;
import com.nordedex.isul.callback.PathErrorCallback;
import com.nordedex.isul.callback.RefreshCallback;
import com.nordedex.isul.callback.SignInCallback;
import com.nordedex.isul.callback.ValidationCallback;
import com.nordedex.isul.callback.ValueCheckCallback;
import com.nordedex.isul.callback.WindowCallback;
import com.nordedex.isul.impl.logging.LogRegistry;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * The first matching callback answers queries (window, sign-in, value check, path error). Every
 * match is notified for refresh and log.
 */
public class CallbackDispatcher {

    /**
     * Shared by all clients because it is static. Threads come from the default factory, so they
     * are non-daemon.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    private CallbackDispatcher() {
    }

    /**
     * Order is kept, with first before second, so first-match lookups prefer the first array. Null
     * arrays count as empty, and null elements are kept here and skipped later by filterCallbacks.
     */
    public static ActivationInfo[] mergeCallbacks(ActivationInfo[] first, ActivationInfo[] second) {
        List<ActivationInfo> list = new ArrayList<>();
        if (first != null && first.length > 0) {
            list.addAll(Arrays.asList(first));
        }
        if (second != null && second.length > 0) {
            list.addAll(Arrays.asList(second));
        }
        return list.toArray(ActivationInfo[]::new);
    }

    public static Window getWindow(final ActivationInfo[] callbacks) {
        List<WindowCallback> windowCallbacks = filterCallbacks(WindowCallback.class, callbacks);
        if (!windowCallbacks.isEmpty()) {
            return windowCallbacks.get(0).getWindow();
        }
        return null;
    }
    
    public static SignInCallback getSignInCallback(final ActivationInfo[] callbacks) {
        List<SignInCallback> signInCallbacks = filterCallbacks(SignInCallback.class, callbacks);
        if (!signInCallbacks.isEmpty()) {
            return signInCallbacks.get(0);
        }
        return null;
    }

    /**
     * Callbacks run later on the pool, so the activation is returned before any of them has run.
     * If one callback throws, the rest of that batch is skipped.
     */
    public static ISULActivation notifyValidationFinished(final String productName, final ISULActivation activation, final ActivationInfo[] callbacks) {
        EXECUTOR.execute(() -> {
            List<ValidationCallback> validationCallbacks = filterCallbacks(ValidationCallback.class, callbacks);
            for (final ValidationCallback callback : validationCallbacks) {
                callback.onValidationFinished(productName, activation);
            }
        });
        return activation;
    }

    /**
     * Returns true when no ValueCheckCallback is registered.
     */
    public static boolean checkValue(final String value, final ActivationInfo[] callbacks) {
        List<ValueCheckCallback> valueCheckCallbacks = filterCallbacks(ValueCheckCallback.class, callbacks);
        if (!valueCheckCallbacks.isEmpty()) {
            return valueCheckCallbacks.get(0).isValid(value);
        }
        return true;
    }

    /**
     * Runs synchronously on the caller's thread, in array order.
     */
    public static void notifyRefresh(final ActivationInfo[] callbacks) {
        List<RefreshCallback> refreshCallbacks = filterCallbacks(RefreshCallback.class, callbacks);
        for (final RefreshCallback callback : refreshCallbacks) {
            callback.onRefresh();
        }
    }

    /**
     * Returns false when no PathErrorCallback is registered, otherwise the first callback's
     * answer.
     */
    public static boolean handlePathError(final String message, final PathAccess access, final Throwable exception, final ActivationInfo[] callbacks) {
        List<PathErrorCallback> pathErrorCallbacks = filterCallbacks(PathErrorCallback.class, callbacks);
        if (!pathErrorCallbacks.isEmpty()) {
            return pathErrorCallbacks.get(0).onPathError(message, access, exception);
        }
        return false;
    }

    public static void log(final LogSeverity severity, final String tag, final String message, final ActivationInfo[] callbacks) {
        List<LogCallback> logCallbacks = filterCallbacks(LogCallback.class,callbacks);
        for (final LogCallback callback : logCallbacks) {
            callback.onLog(severity, tag, message);
        }
    }

    /**
     * Never returns null. Null elements are dropped, and the order of the input array is kept.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ActivationInfo, R extends T> List<R> filterCallbacks(Class<R> clazz, T[] callbacks) {
        List<R> list = new ArrayList<>();

        if (callbacks == null || callbacks.length == 0) {
            return list;
        }

        // every remaining element is an instance of clazz
        return (List<R>) (List<?>) Arrays.stream(callbacks)
                .filter(callback -> callback != null)
                .filter(clazz::isInstance)
                .collect(Collectors.toList());
    }
    /**
     * Registers only when at least one LogCallback is present.
     */
    public static void registerLoggers(ActivationInfo[] callbacks) {
        List<LogCallback> logCallbacks = new ArrayList<>();
        for(LogCallback callback : CallbackDispatcher.filterCallbacks(LogCallback.class, callbacks)) {
            logCallbacks.add(callback);
        }
        if(!logCallbacks.isEmpty()) {
            LogRegistry.register(logCallbacks.toArray(LogCallback[]::new));
        }
    }
}
