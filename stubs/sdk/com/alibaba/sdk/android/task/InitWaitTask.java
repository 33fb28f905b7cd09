// Stand-in for the vendor sign-in SDK's init-wait task: runs its work on the open-account
// background executor (init is already done) and hands any Throwable to doWhenException.
package com.alibaba.sdk.android.task;

import android.app.Activity;
import android.util.Log;

import com.alibaba.sdk.android.callback.FailureCallback;
import com.alibaba.sdk.android.openaccount.impl.OpenAccountContext;

public abstract class InitWaitTask implements Runnable {

    protected FailureCallback failureCallback;

    private final Runnable task;
    private final String apiName;

    public InitWaitTask(Activity activity, FailureCallback failureCallback, Runnable task,
                        String apiName) {
        this.failureCallback = failureCallback;
        this.task = task;
        this.apiName = apiName;
    }

    /**
     * Runs this task on a background thread.
     */
    public void execute() {
        OpenAccountContext.executorService.postTask(this);
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (Throwable th) {
            Log.e("InitWaitTask", apiName + " failed", th);
            doWhenException(th);
        }
    }

    protected abstract void doWhenException(Throwable th);
}
