// Stand-in for the vendor share SDK's QQ handler.
package com.umeng.socialize.sso;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMQQSsoHandler extends UMSsoHandler {

    public UMQQSsoHandler(Context context, String appId, String appKey) {
        super(SHARE_MEDIA.QQ);
    }
}
