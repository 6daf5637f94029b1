/*
 * Enumerates the outcomes of checking a set of license tokens: one success value, and one constant
 * for each kind of failure.
 */
package com.nordedex.isul.data;

/**
 * This can be one of:
 * <ul>
 *  <li>{@link #OK} indicates tokens are valid</li>
 *  <li>{@link #RequiredActivationToken} indicates missing activation token</li>
 *  <li>{@link #RequiredApplicationToken} indicates missing application token</li>
 *  <li>{@link #RequiredConfigurationToken} indicates missing configuration token</li>
 *  <li>{@link #InvalidActivationToken} indicates invalid activation token</li>
 *  <li>{@link #InvalidSessionToken} indicates invalid session token</li>
 *  <li>{@link #InvalidNodeFingerprint} indicates invalid node fingerprint</li>
 *  <li>{@link #InvalidSignature} indicates invalid signature for token</li>
 *  <li>{@link #InvalidActivationType} indicates invalid activation type</li>
 *  <li>{@link #InvalidConfigurationToken} indicates invalid configuration token</li>
 *  <li>{@link #InvalidSessionID} indicates invalid session id</li>
 *  <li>{@link #InvalidUserID} indicates invalid user id</li>
 *  <li>{@link #InvalidProduct} indicates invalid product id</li>
 * </ul>
 */
public enum ISULTokenValidationResultCode {
    OK,
    /**
     * The Required constants report a token that was not supplied at all. The Invalid constants
     * below report a token or field that was present but rejected.
     */
    RequiredActivationToken,
    RequiredApplicationToken,
    RequiredConfigurationToken,
    InvalidActivationToken,
    InvalidSessionToken,
    InvalidNodeFingerprint,
    /**
     * Declaration order is the ordinal order, so moving constants changes ordinal() and compareTo
     * results.
     */
    InvalidSignature,
    InvalidActivationType,
    InvalidConfigurationToken,
    InvalidSessionID,
    InvalidUserID,
    InvalidProduct
}
