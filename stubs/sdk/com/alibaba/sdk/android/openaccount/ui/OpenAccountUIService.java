// Stand-in for the vendor sign-in SDK's open-account UI service: shows the login screen.
package com.alibaba.sdk.android.openaccount.ui;

import android.app.Activity;

import com.alibaba.sdk.android.openaccount.callback.LoginCallback;

public interface OpenAccountUIService {

    void showLogin(Activity activity, LoginCallback loginCallback);
}
