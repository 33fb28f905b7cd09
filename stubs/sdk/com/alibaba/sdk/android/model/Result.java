// Stand-in for the vendor sign-in SDK's call result: a code (1 is success), a message and data.
package com.alibaba.sdk.android.model;

public class Result<T> {

    public static final int SUCCESS = 1;

    public int code;
    public String message;
    public T data;

    public Result(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }
}
