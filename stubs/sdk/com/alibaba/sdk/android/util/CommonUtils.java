// Stand-in for the vendor sign-in SDK's common helpers: reports a failure code to a callback on
// the UI thread.
package com.alibaba.sdk.android.util;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.callback.FailureCallback;

public final class CommonUtils {

    private CommonUtils() {
    }

    /**
     * Posts callback.onFailure(code, message) to the main looper; a null callback is ignored.
     */
    public static void onFailure(final FailureCallback callback, final ResultCode resultCode) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(resultCode.code, resultCode.message);
            }
        });
    }
}
