/*
 * Runs d with a started Activity, a token and a recording callback, then drains the main looper,
 * where the test expects the callback to arrive. A non-empty token should yield a session whose
 * authorization code is the token itself. An empty one should end in onFailure with the
 * system-exception code and no session.
 */
package com.alibaba.sdk.android.openaccount.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.openaccount.callback.LoginCallback;
import com.alibaba.sdk.android.openaccount.model.OpenAccountSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenLoginTest {

    static class Recorder implements LoginCallback {
        OpenAccountSession session;
        /**
         * Boxed so that null shows onFailure was never called.
         */
        Integer failure;

        @Override
        public void onSuccess(OpenAccountSession session) {
            this.session = session;
        }

        @Override
        public void onFailure(int code, String message) {
            failure = code;
        }
    }

    @Test
    public void goodTokenReachesOnSuccessWithTheTokenAsCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder callback = new Recorder();

        new d(activity, "alice", callback).run();
        // Runs whatever was posted to the main looper before the recorded fields are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("alice", callback.session.getAuthorizationCode());
        assertNull(callback.failure);
    }

    @Test
    public void failingLoginReportsSystemException() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder callback = new Recorder();

        new d(activity, "", callback).run();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(callback.session);
        assertEquals(Integer.valueOf(ResultCode.SYSTEM_EXCEPTION.code), callback.failure);
    }
}
