package com.talrivio.talrivio.common.base;

import com.alibaba.sdk.android.media.MediaService;

/**
 * The application named in the manifest: App's process-wide state plus the session and account
 * that the base screens keep in memory.
 */
public class LocalApplication extends App {

    private String session = "";
    private String account = "";

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getAccount() {
        return account;
    }

    public MediaService getMediaService() {
        return App.mediaService;
    }
}
