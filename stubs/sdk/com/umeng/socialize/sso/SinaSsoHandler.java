// Stand-in for the vendor share SDK's Sina Weibo handler.
package com.umeng.socialize.sso;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SinaSsoHandler extends UMSsoHandler {

    public SinaSsoHandler(Context context, String appKey) {
        super(SHARE_MEDIA.SINA);
    }
}
