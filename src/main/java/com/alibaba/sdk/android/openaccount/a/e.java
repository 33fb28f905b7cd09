/*
 * Logs in with a token by RPC: the answer to "openaccountloginbytoken" is turned into a
 * LoginResult. On success the credential service is refreshed and f(this) is posted to the UI
 * thread; any other outcome reports SYSTEM_EXCEPTION to the callback.
 */
package com.alibaba.sdk.android.openaccount.a;

import android.app.Activity;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.model.Result;
import com.alibaba.sdk.android.openaccount.callback.LoginCallback;
import com.alibaba.sdk.android.openaccount.impl.OpenAccountContext;
import com.alibaba.sdk.android.openaccount.model.LoginResult;
import com.alibaba.sdk.android.openaccount.util.OpenAccountUtils;
import com.alibaba.sdk.android.openaccount.util.RpcUtils;
import com.alibaba.sdk.android.util.CommonUtils;

final class e implements Runnable {
    final Activity a;
    final LoginCallback c;
    final String b;

    e(Activity activity, String token, LoginCallback loginCallback) {
        this.a = activity;
        this.b = token;
        this.c = loginCallback;
    }

    @Override
    public final void run() {
        Result result = OpenAccountUtils.toLoginResult(RpcUtils.pureInvoke("token", this.b, "openaccountloginbytoken"));
        // All three must hold: a successful Result, code exactly 1 and a non-null
        // loginSuccessResult; a success with code 2, for example, still ends in the failure path.
        if (result.isSuccess() && result.code == 1 && ((LoginResult) result.data).loginSuccessResult != null) {
            OpenAccountContext.credentialService.refreshWhenLogin(OpenAccountUtils.changeToLoginResultData(((LoginResult) result.data).loginSuccessResult));
            OpenAccountContext.executorService.postUITask(new f(this));
            return;
        }
        CommonUtils.onFailure(this.c, ResultCode.SYSTEM_EXCEPTION);
    }
}
