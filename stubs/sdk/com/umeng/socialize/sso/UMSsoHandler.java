// Stand-in for the vendor share SDK's platform handler: a platform with a title and a target URL;
// addToSocialSDK puts it on the share panel.
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;

public abstract class UMSsoHandler {

    protected SHARE_MEDIA platform;
    private String title;
    private String targetUrl;

    protected UMSsoHandler(SHARE_MEDIA platform) {
        this.platform = platform;
    }

    public SHARE_MEDIA getPlatform() {
        return platform;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void addToSocialSDK() {
        SocializeConfig.getSocializeConfig().addHandler(this);
    }
}
