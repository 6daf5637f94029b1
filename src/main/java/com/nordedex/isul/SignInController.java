/*
 * Starts sign-in and sign-out and registers listeners that consume SignInState values.
 */
package com.nordedex.isul;

import java.util.function.Consumer;

public interface SignInController {

    void addStateListener(Consumer<SignInState> listener);

    void signIn();

    void signOut();
}
