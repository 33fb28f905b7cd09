// Stand-in for the vendor share SDK's share service: keeps the share text and image, and
// openShare shows a plain dialog listing the platforms of the config; picking one shares nothing.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.UMImage;

import java.util.List;

public class UMSocialService {

    private volatile String shareContent;
    private volatile UMImage shareImage;

    UMSocialService() {
    }

    public void setShareContent(String content) {
        this.shareContent = content;
    }

    public String getShareContent() {
        return shareContent;
    }

    public void setShareImage(UMImage image) {
        this.shareImage = image;
    }

    public UMImage getShareImage() {
        return shareImage;
    }

    public SocializeConfig getConfig() {
        return SocializeConfig.getSocializeConfig();
    }

    /**
     * The dialog's items are the platform names (SHARE_MEDIA.name()) shown at the time of the call.
     */
    public void openShare(Activity activity, boolean forceLogin) {
        List<SHARE_MEDIA> platforms = getConfig().getPlatforms();
        String[] names = new String[platforms.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = platforms.get(i).name();
        }
        new AlertDialog.Builder(activity)
                .setTitle("Share")
                .setItems(names, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
