// Stand-in for the vendor update SDK's agent: there is never an update, so nothing is shown.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public final class UmengUpdateAgent {

    private UmengUpdateAgent() {
    }

    public static void update(Context context) {
        Log.i("UmengUpdateAgent", "no update");
    }
}
