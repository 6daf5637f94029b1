package com.nordedex.isul.callback;

import java.awt.Window;

/**
 * Provides the application window.
 */
public interface WindowCallback extends Callback {
    /**
     * the WindowCallback gets the GUI top window
     *
     * @return GUI window
     */
    Window getWindow();
}
