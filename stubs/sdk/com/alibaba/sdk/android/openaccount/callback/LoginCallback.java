// Stand-in for the vendor sign-in SDK's login callback: the session on success, a code otherwise.
package com.alibaba.sdk.android.openaccount.callback;

import com.alibaba.sdk.android.callback.FailureCallback;
import com.alibaba.sdk.android.openaccount.model.OpenAccountSession;

public interface LoginCallback extends FailureCallback {

    void onSuccess(OpenAccountSession session);
}
