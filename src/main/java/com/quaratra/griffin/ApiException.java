package com.quaratra.griffin;

/**
 * A failed server call: code is the HTTP status, or -1 when no response came back.
 */
public class ApiException extends Exception {
    private final int code;

    public ApiException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
