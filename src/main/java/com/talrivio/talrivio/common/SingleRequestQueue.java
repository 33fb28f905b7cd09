/*
 * Creates one Volley RequestQueue on the first call and returns that same queue afterwards. The
 * method is synchronized so two threads cannot both create one.
 */
package com.talrivio.talrivio.common;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley queue for the whole process.
 */
public class SingleRequestQueue {

    private static RequestQueue mQueue;

    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return mQueue;
    }
}
