// Stand-in for the vendor push SDK's preference store, which the offline task manager only holds.
package com.alibaba.cchannel.kernel.persistence;

import android.content.Context;

public final class a {

    public a(Context context) {
    }
}
