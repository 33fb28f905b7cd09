// Stand-in for the vendor media SDK's upload listener; the stand-in service calls only
// onUploadComplete or onUploadFailed, on the main looper.
package com.alibaba.sdk.android.media.upload;

import com.alibaba.sdk.android.media.utils.FailReason;

public interface UploadListener {

    void onUploading(UploadTask uploadTask);

    void onUploadFailed(UploadTask uploadTask, FailReason failReason);

    void onUploadComplete(UploadTask uploadTask);

    void onUploadCancelled(UploadTask uploadTask);
}
