// Stand-in for the vendor sign-in SDK's result codes: a code and a message for each failure kind.
package com.alibaba.sdk.android;

public final class ResultCode {

    public static final ResultCode SYSTEM_EXCEPTION = new ResultCode(10010, "system exception");
    public static final ResultCode USER_CANCEL = new ResultCode(10003, "user cancelled");

    public final int code;
    public final String message;

    public ResultCode(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
