/*
 * Callback type whose two hooks receive a SignInController; the second also receives a success
 * flag and detail text.
 */
package com.nordedex.isul.callback;

import com.nordedex.isul.SignInController;

public interface SignInCallback extends Callback {

    void onSignIn(SignInController controller);

    void onSignInResult(SignInController controller, boolean success, String detail);
}
