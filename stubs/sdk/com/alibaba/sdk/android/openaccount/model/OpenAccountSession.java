// Stand-in for the vendor sign-in SDK's account session: the authorization code the app sends to
// its server; no third-party info.
package com.alibaba.sdk.android.openaccount.model;

import java.util.Map;

public class OpenAccountSession {

    private final String authorizationCode;

    public OpenAccountSession(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    /**
     * Always null: no third-party sign-in here.
     */
    public Map<String, Object> getOtherInfo() {
        return null;
    }
}
