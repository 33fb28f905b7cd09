// Stand-in for the vendor sign-in SDK's open-account helpers: turn the sign-in answer into a login
// result and a session.
package com.alibaba.sdk.android.openaccount.util;

import com.alibaba.sdk.android.model.Result;
import com.alibaba.sdk.android.openaccount.model.LoginResult;
import com.alibaba.sdk.android.openaccount.model.LoginSuccessResult;
import com.alibaba.sdk.android.openaccount.model.OpenAccountSession;

public final class OpenAccountUtils {

    private OpenAccountUtils() {
    }

    public static Result<LoginResult> toLoginResult(Result<LoginSuccessResult> answer) {
        return new Result<>(answer.code, answer.message, new LoginResult(answer.data));
    }

    public static OpenAccountSession changeToLoginResultData(LoginSuccessResult success) {
        return new OpenAccountSession(success.authorizationCode);
    }
}
