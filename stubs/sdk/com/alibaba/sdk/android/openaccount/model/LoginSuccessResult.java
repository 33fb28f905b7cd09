// Stand-in for the vendor sign-in SDK's successful login answer: the authorization code.
package com.alibaba.sdk.android.openaccount.model;

public class LoginSuccessResult {

    public final String authorizationCode;

    public LoginSuccessResult(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }
}
