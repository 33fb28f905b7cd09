// Stand-in for the vendor share SDK's WeChat handler: a chat share, or a circle share after
// setToCircle(true).
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {

    public UMWXHandler(Context context, String appId, String appSecret) {
        super(SHARE_MEDIA.WEIXIN);
    }

    public void setToCircle(boolean toCircle) {
        platform = toCircle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN;
    }
}
