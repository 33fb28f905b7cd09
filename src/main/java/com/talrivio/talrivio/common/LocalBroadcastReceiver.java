/*
 * Passes every broadcast it receives, whatever its action or extras, to one
 * OnReplyToSomeoneListener; onReceive calls it with no null check, so the listener must be set
 * before the receiver is registered.
 */
package com.talrivio.talrivio.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalBroadcastReceiver extends BroadcastReceiver {
    private OnReplyToSomeoneListener onReplyToSomeoneListener;
    @Override
    public void onReceive(Context context, Intent intent) {
        onReplyToSomeoneListener.replyToSomeone();
    }

    public void setOnReplyToSomeoneListener(OnReplyToSomeoneListener onReplyToSomeoneListener){
        this.onReplyToSomeoneListener = onReplyToSomeoneListener;
    }

    public interface OnReplyToSomeoneListener{
        void replyToSomeone();
    }
}
