/*
 * Describes a sign-in outcome through a private state key. There is one shared SIGNING_IN instance
 * and two factories: one for signed-in states with a detail, and one for failed states with a
 * detail and a reason. Each is-method compares that key.
 */
package com.nordedex.isul;

public class SignInState {

    /**
     * The keys are compared with equals, so state checks don't depend on which instance is held.
     */
    private static final String SIGNING_IN_KEY = "SIGNING_IN";
    private static final String SIGNED_IN_KEY = "SIGNED_IN";
    private static final String SIGN_IN_FAILED_KEY = "SIGN_IN_FAILED";

    public static final SignInState SIGNING_IN = new SignInState(SIGNING_IN_KEY);

    private String state;
    private String detail;
    private String reason;

    /**
     * This constructor leaves state null, so all three is-methods return false on such an
     * instance.
     */
    private SignInState() {
    }

    private SignInState(String state) {
        this.state = state;
    }

    private SignInState(String state, String detail) {
        this.state = state;
        this.detail = detail;
    }

    private SignInState(String state, String detail, String reason) {
        this.state = state;
        this.detail = detail;
        this.reason = reason;
    }

    public static SignInState failed(String detail, String reason) {
        return new SignInState(SIGN_IN_FAILED_KEY, detail, reason);
    }

    public static SignInState signedIn(String detail) {
        return new SignInState(SIGNED_IN_KEY, detail);
    }

    public String getDetail() {
        return detail;
    }

    /**
     * Only the failed factory sets a reason, so this returns null for signed-in and signing-in
     * states.
     */
    public String getReason() {
        return reason;
    }

    public boolean isSigningIn() {
        return SIGNING_IN_KEY.equals(state);
    }

    public boolean isSignedIn() {
        return SIGNED_IN_KEY.equals(state);
    }

    public boolean isFailed() {
        return SIGN_IN_FAILED_KEY.equals(state);
    }
}
