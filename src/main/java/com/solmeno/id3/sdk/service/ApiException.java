package com.solmeno.id3.sdk.service;

import com.solmeno.id3.sdk.data.response.BaseResponse;

/**
 * Every failure of an {@link ApiObservable} reaches its error callback as an ApiException. The
 * code is the server's retCode (e.g. "20009" for an empty reply), or CODE_LOCAL when the failure
 * was a local one (network, bad argument...), whose Throwable is then the cause.
 */
public class ApiException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public static final String CODE_LOCAL = "-1";

    private final String code;

    public ApiException(String code, String message, Throwable cause) {
        super(message == null ? "" : message, cause);
        this.code = code == null ? CODE_LOCAL : code;
    }

    /**
     * An error with the given code; a null message reads as "".
     */
    public static ApiException error(String code, String message) {
        return new ApiException(code, message, null);
    }

    /**
     * An ApiException is returned as it is; any other throwable is wrapped as its cause.
     */
    public static ApiException error(Throwable throwable) {
        if (throwable instanceof ApiException) {
            return (ApiException) throwable;
        }
        String message = throwable == null ? null : throwable.getMessage();
        if (message == null && throwable != null) {
            message = throwable.getClass().getSimpleName();
        }
        return new ApiException(CODE_LOCAL, message, throwable);
    }

    public String getCode() {
        return code;
    }

    /**
     * Same rule as the server reply that carried this code.
     */
    public boolean isNeedReLogin() {
        BaseResponse response = new BaseResponse();
        response.setRetCode(code);
        return response.isNeedReLogin();
    }

    @Override
    public String toString() {
        return "ApiException{code=" + code + ", message=" + getMessage() + "}";
    }
}
