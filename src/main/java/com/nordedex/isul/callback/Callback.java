package com.nordedex.isul.callback;

/**
 * The marker interface of all callbacks, it has no method. The sub interfaces define the behaviours, and the
 * callbacks of a specific type are filtered out of the given callbacks before they are invoked.
 */
public interface Callback {
}
