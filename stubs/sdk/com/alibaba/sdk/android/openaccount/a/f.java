// Stand-in for the vendor sign-in SDK's token-login step that runs on the UI thread: hands the
// session kept by the login to the callback.
package com.alibaba.sdk.android.openaccount.a;

import com.alibaba.sdk.android.openaccount.impl.OpenAccountContext;

final class f implements Runnable {

    final e a;

    f(e task) {
        this.a = task;
    }

    @Override
    public final void run() {
        a.c.onSuccess(OpenAccountContext.credentialService.getSession());
    }
}
