// Stand-in for the vendor sign-in SDK's credential service: keeps the session of the last login.
package com.alibaba.sdk.android.openaccount.impl;

import com.alibaba.sdk.android.openaccount.model.OpenAccountSession;

public class CredentialService {

    private volatile OpenAccountSession session;

    public void refreshWhenLogin(OpenAccountSession session) {
        this.session = session;
    }

    public OpenAccountSession getSession() {
        return session;
    }
}
