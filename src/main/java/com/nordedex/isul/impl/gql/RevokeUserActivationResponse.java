/*
 * Holds the reply to one revokeUserActivation call. GraphQLConnectionManager builds it from id and
 * status when status is non-blank, and otherwise through failure() from errorCode and message.
 * isSuccess derives success from status rather than storing it. The fields stay mutable through
 * setters, and equals and hashCode compare all four, with two nulls counting as a match.
 */
package com.nordedex.isul.impl.gql;

import com.nordedex.isul.util.StringUtils;

/**
 * 调用 GraphQL deactivation 时返回的逻辑处理结果
 */
public class RevokeUserActivationResponse {
    /**
     * getStatus returns the server's string unchanged, so compare it against these with equals.
     */
    public static final String STATUS_ACTIVE = "ACTIVE";
    /**
     * Any other non-blank status still counts as success, because isSuccess does not check the
     * value against these constants.
     */
    public static final String STATUS_DEACTIVATED = "DEACTIVATED";
    public static final String STATUS_EXPIRED = "EXPIRED";
    /**
     * May be null on success, because GraphQLConnectionManager passes the id through without
     * checking it and failure() never sets it.
     */
    private String id;
    private String status;
    private String errorCode;
    private String message;

    /**
     * Used by failure(), which leaves id and status null so that isSuccess reports false.
     */
    private RevokeUserActivationResponse() {
    }

    /**
     * Stores both values without checks, so a blank status here gives isSuccess false with no
     * errorCode set.
     */
    public RevokeUserActivationResponse(String id, String status) {
        this.id = id;
        this.status = status;
    }

    /**
     * Builds the failure shape used when revokeUserActivation returns no status. errorCode is
     * expected to be non-blank, since GraphQLConnectionManager throws before calling this
     * otherwise.
     */
    public static RevokeUserActivationResponse failure(String errorCode, String message) {
        RevokeUserActivationResponse response = new RevokeUserActivationResponse();
        response.setErrorCode(errorCode);
        response.setMessage(message);
        return response;
    }

    /**
     * Uses the same StringUtils.isBlank test that GraphQLConnectionManager applies to status, so
     * an instance from failure() never reports success unless setStatus is called later.
     */
    public boolean isSuccess() {
        return !StringUtils.isBlank(this.status);
    }

    public String getId() {
        return this.id;
    }

    public String getStatus() {
        return this.status;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public String getMessage() {
        return this.message;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Setting a status leaves any errorCode and message in place, so both shapes can end up filled
     * at once.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof RevokeUserActivationResponse)) {
            return false;
        } else {
            RevokeUserActivationResponse other = (RevokeUserActivationResponse)o;
            // other.canEqual(this) lets a subclass that overrides canEqual refuse a plain
            // instance, which keeps equals symmetric.
            if (!other.canEqual(this)) {
                return false;
            } else {
                // A null-safe id check written as a labelled block: a break means the ids are
                // equal, and falling out of the block returns false.
                label53: {
                    Object this$id = this.getId();
                    Object other$id = other.getId();
                    if (this$id == null) {
                        if (other$id == null) {
                            break label53;
                        }
                    } else if (this$id.equals(other$id)) {
                        break label53;
                    }

                    return false;
                }

                Object this$status = this.getStatus();
                Object other$status = other.getStatus();
                if (this$status == null) {
                    if (other$status != null) {
                        return false;
                    }
                } else if (!this$status.equals(other$status)) {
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

                // Equal only when id, status, errorCode and message all match, so isSuccess agrees
                // as well.
                return true;
            }
        }
    }

    protected boolean canEqual(Object other) {
        return other instanceof RevokeUserActivationResponse;
    }

    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $id = this.getId();
        // A null field contributes 43. With all four fields null the steps are 102, 6061 and
        // 357642, giving 21100921.
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        Object $status = this.getStatus();
        result = result * PRIME + ($status == null ? 43 : $status.hashCode());
        Object $errorCode = this.getErrorCode();
        result = result * PRIME + ($errorCode == null ? 43 : $errorCode.hashCode());
        Object $message = this.getMessage();
        result = result * PRIME + ($message == null ? 43 : $message.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // All four fields are printed, and a null field prints as null.
        return "RevokeUserActivationResponse(id=" + this.getId() + ", status=" + this.getStatus() + ", errorCode=" + this.getErrorCode() + ", message=" + this.getMessage() + ")";
    }
}
