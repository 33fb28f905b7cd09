// Stand-in for the vendor sign-in SDK's failure callback, the part every callback shares.
package com.alibaba.sdk.android.callback;

public interface FailureCallback {

    void onFailure(int code, String message);
}
