// Stand-in for the vendor share SDK's config: one process-wide set of the platforms whose
// handlers were added, minus those removed (a removed platform stays off the panel).
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SocializeConfig {

    private static final SocializeConfig INSTANCE = new SocializeConfig();

    private final Map<SHARE_MEDIA, UMSsoHandler> handlers = new LinkedHashMap<>();
    private final Set<SHARE_MEDIA> removed = EnumSet.noneOf(SHARE_MEDIA.class);

    private SocializeConfig() {
    }

    public static SocializeConfig getSocializeConfig() {
        return INSTANCE;
    }

    /**
     * A later handler of the same platform replaces the earlier one.
     */
    public synchronized void addHandler(UMSsoHandler handler) {
        handlers.put(handler.getPlatform(), handler);
    }

    public synchronized void removePlatform(SHARE_MEDIA... platforms) {
        for (SHARE_MEDIA platform : platforms) {
            removed.add(platform);
        }
    }

    /**
     * The platforms the share panel shows, in the order their handlers were first added.
     */
    public synchronized List<SHARE_MEDIA> getPlatforms() {
        List<SHARE_MEDIA> platforms = new ArrayList<>();
        for (SHARE_MEDIA platform : handlers.keySet()) {
            if (!removed.contains(platform)) {
                platforms.add(platform);
            }
        }
        return platforms;
    }

    public synchronized UMSsoHandler getSsoHandler(SHARE_MEDIA platform) {
        return handlers.get(platform);
    }
}
