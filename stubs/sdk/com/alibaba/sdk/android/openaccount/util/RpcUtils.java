// Stand-in for the vendor sign-in SDK's RPC to its sign-in server: a local stand-in server where a
// non-empty token signs in and becomes the authorization code; an empty one is refused.
package com.alibaba.sdk.android.openaccount.util;

import com.alibaba.sdk.android.model.Result;
import com.alibaba.sdk.android.openaccount.model.LoginSuccessResult;

public final class RpcUtils {

    private RpcUtils() {
    }

    public static Result<LoginSuccessResult> pureInvoke(String key, String value, String api) {
        if (value == null || value.isEmpty()) {
            return new Result<>(0, "empty " + key, null);
        }
        return new Result<>(Result.SUCCESS, "success", new LoginSuccessResult(value));
    }
}
