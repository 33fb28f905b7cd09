// Stand-in for the vendor sign-in SDK's login result: the success part, null when login failed.
package com.alibaba.sdk.android.openaccount.model;

public class LoginResult {

    public final LoginSuccessResult loginSuccessResult;

    public LoginResult(LoginSuccessResult loginSuccessResult) {
        this.loginSuccessResult = loginSuccessResult;
    }
}
