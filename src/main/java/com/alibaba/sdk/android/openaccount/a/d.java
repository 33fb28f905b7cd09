/*
 * Token-login task: InitWaitTask receives the runnable e, which logs in with the given token,
 * under the name "api_openaccount_tokenLogin"; an exception reported here becomes a
 * SYSTEM_EXCEPTION failure on the callback.
 */
package com.alibaba.sdk.android.openaccount.a;

import android.app.Activity;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.openaccount.callback.LoginCallback;
import com.alibaba.sdk.android.task.InitWaitTask;
import com.alibaba.sdk.android.util.CommonUtils;

public final class d extends InitWaitTask {
    public d(Activity activity, String token, LoginCallback loginCallback) {
        super(activity, loginCallback, new e(activity, token, loginCallback), "api_openaccount_tokenLogin");
    }

    @Override
    protected final void doWhenException(Throwable th) {
        CommonUtils.onFailure(this.failureCallback, ResultCode.SYSTEM_EXCEPTION);
    }
}
