/*
 * Carries the outcome of one phoneHome call back to the caller; GraphQLConnectionManager.phoneHome
 * fills it from the JSON reply. The isSuccessful flag decides which fields mean something: the
 * tokens, messageCode and createdAt, or errorCode and message. The public constants name code
 * strings that messageCode and errorCode may hold, but nothing in this class checks a value
 * against them. Setters allow any field to change after construction, and equals, hashCode and
 * toString cover every field.
 */
package com.nordedex.isul.impl.gql;

/**
 * Holds one phoneHome result in one of two shapes, and isSuccessful tells which set of fields
 * applies. The six-argument constructor fills the success fields and leaves errorCode and message
 * null.
 */
public class PhoneHomeResponse {
    /**
     * Codes a failed reply may carry in errorCode. getErrorCode returns the server string
     * unchanged, so test it against these with equals. A code not listed here still passes
     * through, because GraphQLConnectionManager only checks that errorCode is non-blank.
     */
    public static final String INVALID_SESSION_TOKEN = "EINVALID_SESSION_TOKEN";
    public static final String INVALID_ACTIVATION_TOKEN = "EINVALID_ACTIVATION_TOKEN";
    public static final String SESSION_NOT_FOUND = "ENOTFOUND_SESSION";
    public static final String NO_SCOPES_GRANTED = "EINVALID_NO_SCOPES_GRANTED";
    public static final String ACTIVATION_NOT_FOUND = "ENOTFOUND_ACTIVATION";
    public static final String ENTITLEMENT_NOT_FOUND = "ENOTFOUND_ENTITLEMENT";
    public static final String LICENSE_NOT_FOUND = "ENOTFOUND_LICENSE";
    public static final String INVALID_ACTIVATION_REQUEST = "EINVALID_ACTIVATION_REQUEST";
    public static final String ACTIVATION_WRONG_USER_ID = "EINVALID_ACTIVATION_WRONG_USER_ID";
    public static final String ACTIVATION_WRONG_FINGERPRINT = "EINVALID_ACTIVATION_WRONG_FINGERPRINT";
    /**
     * Codes for messageCode on a successful reply. GraphQLConnectionManager requires messageCode
     * to be non-blank but does not limit it to these three values.
     */
    public static final String MESSAGE_NONE = "MSG_NONE";
    public static final String MESSAGE_EXPIRES_SOON = "MSG_EXPIRES_SOON";
    public static final String MESSAGE_EXPIRED = "MSG_EXPIRED";
    /**
     * Set in both shapes. GraphQLConnectionManager rejects a blank id before it builds either one,
     * so a response from that path always has a non-blank id.
     */
    private String id;
    private boolean successful;
    private String activationToken;
    private String sessionToken;
    private String messageCode;
    private String createdAt;
    private String errorCode;
    private String message;

    /**
     * Both constructors take successful as a parameter, so the flag is not tied to the constructor
     * used. GraphQLConnectionManager passes true here and false to the four-argument constructor.
     */
    public PhoneHomeResponse(String id, boolean successful, String activationToken, String sessionToken, String messageCode, String createdAt) {
        this.id = id;
        this.successful = successful;
        this.activationToken = activationToken;
        this.sessionToken = sessionToken;
        this.messageCode = messageCode;
        this.createdAt = createdAt;
    }

    /**
     * The failure shape: activationToken, sessionToken, messageCode and createdAt stay null.
     */
    public PhoneHomeResponse(String id, boolean successful, String errorCode, String message) {
        this.id = id;
        this.successful = successful;
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns a primitive, so the flag is never unknown. A reply missing isSuccessful is rejected
     * in GraphQLConnectionManager before any response is built.
     */
    public boolean isSuccessful() {
        return successful;
    }

    public String getActivationToken() {
        return activationToken;
    }

    /**
     * May be null even when isSuccessful is true, because the success path in
     * GraphQLConnectionManager reads sessionToken without checking it.
     */
    public String getSessionToken() {
        return sessionToken;
    }

    public String getMessageCode() {
        return messageCode;
    }

    /**
     * The server's createdAt text, not parsed; it may be null on a success.
     */
    public String getCreatedAt() {
        return createdAt;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Set only in the failure shape, and it may be null there even when errorCode is present.
     */
    public String getMessage() {
        return message;
    }

    /**
     * The setters can mix both shapes. Nothing here stops a successful response from also carrying
     * an errorCode.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Changing the flag neither clears nor fills the other fields, so after a change the fields
     * may no longer match it.
     */
    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public void setActivationToken(String activationToken) {
        this.activationToken = activationToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setMessageCode(String messageCode) {
        this.messageCode = messageCode;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Compares successful and all seven string fields, treating two nulls as equal. The canEqual
     * call keeps a subclass that overrides canEqual from comparing equal to a plain instance.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof PhoneHomeResponse)) {
            return false;
        } else {
            PhoneHomeResponse other = (PhoneHomeResponse)o;
            if (!other.canEqual(this)) {
                return false;
            } else if (this.isSuccessful() != other.isSuccessful()) {
                return false;
            } else {
                // Each field below uses the same null-safe check: two nulls count as equal, a
                // single null counts as different, and otherwise String.equals decides.
                Object this$id = this.getId();
                Object other$id = other.getId();
                if (this$id == null) {
                    if (other$id != null) {
                        return false;
                    }
                } else if (!this$id.equals(other$id)) {
                    return false;
                }

                Object this$activationToken = this.getActivationToken();
                Object other$activationToken = other.getActivationToken();
                if (this$activationToken == null) {
                    if (other$activationToken != null) {
                        return false;
                    }
                } else if (!this$activationToken.equals(other$activationToken)) {
                    return false;
                }

                Object this$sessionToken = this.getSessionToken();
                Object other$sessionToken = other.getSessionToken();
                if (this$sessionToken == null) {
                    if (other$sessionToken != null) {
                        return false;
                    }
                } else if (!this$sessionToken.equals(other$sessionToken)) {
                    return false;
                }

                Object this$messageCode = this.getMessageCode();
                Object other$messageCode = other.getMessageCode();
                if (this$messageCode == null) {
                    if (other$messageCode != null) {
                        return false;
                    }
                } else if (!this$messageCode.equals(other$messageCode)) {
                    return false;
                }

                Object this$createdAt = this.getCreatedAt();
                Object other$createdAt = other.getCreatedAt();
                if (this$createdAt == null) {
                    if (other$createdAt != null) {
                        return false;
                    }
                } else if (!this$createdAt.equals(other$createdAt)) {
                    return false;
                }

                Object this$errorCode = this.getErrorCode();
                Object other$errorCode = other.getErrorCode();
                if (this$errorCode == null) {
                    if (other$errorCode != null) {
                        return false;
                    }
                } else if (!this$errorCode.equals(other$errorCode)) {
                    return false;
                }

                Object this$message = this.getMessage();
                Object other$message = other.getMessage();
                if (this$message == null) {
                    if (other$message != null) {
                        return false;
                    }
                } else if (!this$message.equals(other$message)) {
                    return false;
                }

                // Reached only when the flag and all seven strings match.
                return true;
            }
        }
    }

    /**
     * Returns true for any PhoneHomeResponse, including a subclass that does not override this
     * method.
     */
    protected boolean canEqual(Object other) {
        return other instanceof PhoneHomeResponse;
    }

    /**
     * Uses the same eight values as equals, so equal responses get equal hash codes.
     */
    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        // true contributes 79 and false contributes 97, and each null field adds 43. For a success
        // with a null id: 1*59+79 = 138, then 138*59+43 = 8185. Later steps overflow int and wrap,
        // which does not break hashing.
        result = result * PRIME + (this.isSuccessful() ? 79 : 97);
        Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        Object $activationToken = this.getActivationToken();
        result = result * PRIME + ($activationToken == null ? 43 : $activationToken.hashCode());
        Object $sessionToken = this.getSessionToken();
        result = result * PRIME + ($sessionToken == null ? 43 : $sessionToken.hashCode());
        Object $messageCode = this.getMessageCode();
        result = result * PRIME + ($messageCode == null ? 43 : $messageCode.hashCode());
        Object $createdAt = this.getCreatedAt();
        result = result * PRIME + ($createdAt == null ? 43 : $createdAt.hashCode());
        Object $errorCode = this.getErrorCode();
        result = result * PRIME + ($errorCode == null ? 43 : $errorCode.hashCode());
        Object $message = this.getMessage();
        result = result * PRIME + ($message == null ? 43 : $message.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Every field is printed, the two tokens included, and a null field prints as null.
        return "PhoneHomeResponse(id=" + this.getId() + ", isSuccessful=" + this.isSuccessful() + ", activationToken=" + this.getActivationToken() + ", sessionToken=" + this.getSessionToken() + ", messageCode=" + this.getMessageCode() + ", createdAt=" + this.getCreatedAt() + ", errorCode=" + this.getErrorCode() + ", message=" + this.getMessage() + ")";
    }
}
