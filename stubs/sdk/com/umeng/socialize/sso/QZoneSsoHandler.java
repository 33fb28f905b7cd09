// Stand-in for the vendor share SDK's QQ zone handler.
package com.umeng.socialize.sso;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class QZoneSsoHandler extends UMSsoHandler {

    public QZoneSsoHandler(Context context, String appId, String appKey) {
        super(SHARE_MEDIA.QZONE);
    }
}
