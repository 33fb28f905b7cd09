// Stand-in for the vendor sign-in SDK's open-account context: the session keeper and the executor.
package com.alibaba.sdk.android.openaccount.impl;

public final class OpenAccountContext {

    public static final CredentialService credentialService = new CredentialService();
    public static final TaskExecutorService executorService = new TaskExecutorService();

    private OpenAccountContext() {
    }
}
