/*
 * The single method takes a console level name and a message from page script and sends them to
 * the library logger at a matching severity. It keeps no state, so one instance can serve every
 * call.
 */
package com.nordedex.isul.impl.web;

import com.nordedex.isul.impl.logging.Logger;
import com.nordedex.isul.impl.logging.LoggerFactory;

/**
 * Exposed to the activation page's JavaScript as the global {@code debugProxy} when the console
 * flag is on; the debug script calls {@link #log(String, String)} to forward the page's console
 * output to the library log.
 */
public class DebugProxy {

    private static final Logger LOG = LoggerFactory.getLogger(DebugProxy.class.getName());

    /**
     * Writes one console message from the page to the library log.
     *
     * @param level the console level ("log", "info", "warn", "error", "debug")
     * @param message the message text
     */
    public void log(String level, String message) {
        String text = "[console." + level + "] " + message;
        // "error", "warn" and "info" map to their own log methods. "log", "debug", any other name
        // and a null level all fall through to debug, so level "warn" with message "x" logs the
        // warning "[console.warn] x", and a null level logs "[console.null] x" at debug.
        if ("error".equals(level)) {
            LOG.error(text);
        } else if ("warn".equals(level)) {
            LOG.warn(text);
        } else if ("info".equals(level)) {
            LOG.info(text);
        } else {
            LOG.debug(text);
        }
    }
}
