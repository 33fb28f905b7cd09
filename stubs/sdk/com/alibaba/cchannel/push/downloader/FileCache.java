// Stand-in for the vendor push SDK's download cache: maps a key to a file in the cache folder.
package com.alibaba.cchannel.push.downloader;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileCache {

    private final File dir;

    public FileCache(File dir) {
        this.dir = dir;
    }

    /**
     * The file for the key, named by the key's MD5; it may not exist yet.
     */
    public File a(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
            return new File(dir, name.toString());
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
