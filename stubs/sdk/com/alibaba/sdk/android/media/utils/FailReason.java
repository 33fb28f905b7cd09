// Stand-in for the vendor media SDK's failure reason: why reading or storing failed.
package com.alibaba.sdk.android.media.utils;

public class FailReason {

    private final String message;

    public FailReason(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
