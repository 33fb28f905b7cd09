// Stand-in for the vendor sign-in SDK's OAuth service: keeps the app credentials it is given.
package com.alibaba.sdk.android.openaccount;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OauthService {

    private final Map<Integer, String[]> credentials = new ConcurrentHashMap<>();

    public void addAppCredential(int platform, String appKey, String appSecret) {
        credentials.put(platform, new String[]{appKey, appSecret});
    }
}
