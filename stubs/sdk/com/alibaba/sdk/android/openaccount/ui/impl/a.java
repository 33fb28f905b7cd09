// Stand-in for the vendor sign-in SDK's UI plugin globals: the app context and the security
// service, as syncStart sets them.
package com.alibaba.sdk.android.openaccount.ui.impl;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.security.SecurityGuardService;

public final class a {

    public static volatile AppContext a;
    public static volatile SecurityGuardService b;

    private a() {
    }
}
