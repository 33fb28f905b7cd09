// Stand-in for the vendor media SDK's upload options: a tag and the alias to store the file under.
package com.alibaba.sdk.android.media.upload;

public class UploadOptions {

    private final String tag;
    private final String aliases;

    private UploadOptions(Builder builder) {
        this.tag = builder.tag;
        this.aliases = builder.aliases;
    }

    public String getTag() {
        return tag;
    }

    public String getAliases() {
        return aliases;
    }

    public static class Builder {

        private String tag;
        private String aliases;

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder aliases(String aliases) {
            this.aliases = aliases;
            return this;
        }

        public UploadOptions build() {
            return new UploadOptions(this);
        }
    }
}
