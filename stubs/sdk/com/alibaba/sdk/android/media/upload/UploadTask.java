// Stand-in for the vendor media SDK's upload task: its result holds the stored copy's URL.
package com.alibaba.sdk.android.media.upload;

public class UploadTask {

    private final Result result;

    public UploadTask(Result result) {
        this.result = result;
    }

    /**
     * Null when the upload failed.
     */
    public Result getResult() {
        return result;
    }

    public static class Result {

        public final String url;

        public Result(String url) {
            this.url = url;
        }
    }
}
