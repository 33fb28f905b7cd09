package com.talrivio.talrivio.common.photopick;

import java.io.File;
import java.io.Serializable;

public class ImageInfo implements Serializable{
    public long photoId;
    public String path;
    public int width;
    public int height;
    private static final String prefix="file://";

    public ImageInfo(String path){
        this.path = pathAddPreFix(path);
    }

    public static String pathAddPreFix(String path){
        return path.startsWith(prefix)?path:prefix+path;
    }

    public static boolean isLocalFile(String path){
        return path.startsWith(prefix);
    }

    public static File getLocalFile(String path){
        String localPath=path;
        if (isLocalFile(path)){
            // Strips only the scheme; a path without it is passed to File unchanged.
            localPath = path.substring(prefix.length(),path.length());
        }
        return new File(localPath);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ImageInfo imageInfo = (ImageInfo) o;
        return photoId == imageInfo.photoId &&
                width == imageInfo.width &&
                height == imageInfo.height &&
                !(path != null ? !path.equals(imageInfo.path) : imageInfo.path != null);
    }

    @Override
    public int hashCode() {
        int result = path != null ? path.hashCode() : 0;
        // Folds the 64-bit id into an int by xoring its high and low halves.
        result = 31 * result + (int) (photoId ^ (photoId >>> 32));
        result = 31 * result + width;
        result = 31 * result + height;
        return result;
    }
}
