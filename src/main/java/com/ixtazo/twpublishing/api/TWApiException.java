package com.ixtazo.twpublishing.api;

import org.json.JSONObject;

/**
 * An error the server answered, with its code (such as "E5") and message.
 */
public class TWApiException extends Exception {

    private final String errorCode;

    public TWApiException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * The error the answer holds, or null when its ReturnCode is not "error".
     */
    public static TWApiException fromJson(JSONObject json) {
        if (!"error".equalsIgnoreCase(json.optString("ReturnCode"))) {
            return null;
        }
        return new TWApiException(json.optString("ErrorCode", null), json.optString("ErrorMessage", null));
    }
}
