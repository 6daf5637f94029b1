package com.nordedex.isul;

/**
 * The exception code is optional. Constructors without an ExceptionCode leave it null, and
 * getFormatedMessage then falls back to the plain message.
 */
public class ISULException extends RuntimeException {
  private ExceptionCode exceptionCode;

  public ISULException() {
  }

  public ISULException(ExceptionCode exceptionCode) {
    this.exceptionCode = exceptionCode;
  }

  public ISULException(String message) {
    super(message);
  }

  public ISULException(ExceptionCode exceptionCode, String message) {
    super(message);
    this.exceptionCode = exceptionCode;
  }

  public ISULException(String message, Throwable cause) {
    super(message, cause);
  }

  public ISULException(ExceptionCode exceptionCode, String message, Throwable cause) {
    super(message, cause);
    this.exceptionCode = exceptionCode;
  }

  public ISULException(Throwable cause) {
    super(cause);
  }

  public ISULException(ExceptionCode exceptionCode, Throwable cause) {
    super(cause);
    this.exceptionCode = exceptionCode;
  }

  public ISULException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }

  public ISULException(ExceptionCode exceptionCode, String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
    this.exceptionCode = exceptionCode;
  }

  /**
   * With a code the result reads like "ExceptionCode{40000,READ_LICENSE_FILE_ERROR}:cannot open",
   * and a null message is appended as the text "null". Without a code the message itself is
   * returned, which may be null.
   */
  public String getFormatedMessage() {
    if (exceptionCode != null) {
      return exceptionCode + ":" + getLocalizedMessage();
    }
    else {
      return getLocalizedMessage();
    }
  }

  public ExceptionCode getExceptionCode() {
    return exceptionCode;
  }

  /**
   * Numeric codes are grouped by leading digit: 1xxxx configuration and token format, 2xxxx
   * activation responses, 3xxxx manager setup, 4xxxx license file access, 9xxxx unknown.
   */
  public enum ExceptionCode {
    /**
     * Missing mandatory configuration
     */
    MISSING_REQUIRED_CONFIGURATION(10000),
    /**
     * Format of configuration is incorrect.
     */
    CONFIGURATION_SYNTAX_ERROR(10001),
    /**
     * JWT token structure is incorrect
     */
    INCORRECT_JWT_TOKEN_STRUCTURE(10002),
    /**
     * Fail to parse JWT token header
     */
    INCORRECT_JWT_TOKEN_HEADER_FORMAT(10003),
    /**
     * Fail to parse JWT token payload
     */
    INCORRECT_INCORRECT_JWT_TOKEN_PAYLOAD_FORMAT(10004),
    /**
     * Fail to decode signature content of JWT token
     */
    INCORRECT_JWT_TOKEN_SIGNATURE_FORMAT(10005),
    /**
     * User based activation did not response session token
     */
    USER_BASED_ACTIVATION_DID_NOT_RESPOND_SESSION_TOKEN(20000),
    /**
     * Node locked activation should not response session token
     */
    NODE_LOCKED_ACTIVATION_SHOULD_NOT_RESPOND_SESSION_TOKEN(20001),
    /**
     * ISUL Manager not initialized
     */
    ISUL_MANAGER_NOT_INITIALIZED(30000),
    /**
     * Language code is not supported
     */
    CANNOT_SUPPORT_LANGUAGE_CODE(30001),
    /**
     * Product id is not supported
     */
    CANNOT_SUPPORT_PRODUCT_ID(30002),
    /**
     * Cannot read license file
     */
    READ_LICENSE_FILE_ERROR(40000),
    /**
     * Cannot write license file
     */
    WRITE_LICENSE_FILE_ERROR(40001),
    /**
     * Unknown error
     */
    UNKNOWN_ERROR(90000);

    private final int code;

    ExceptionCode(int code) {
      this.code = code;
    }

    /**
     * The numeric code has no getter, so this text is the only place it appears.
     * getFormatedMessage embeds this exact format.
     */
    @Override
    public String toString() {
      return "ExceptionCode{" +
          code + "," +
          name() +
          '}';
    }
  }
}
