/*
 * Builds names and paths for stored files: a random UUID-based name, a slash-joined visit path,
 * and a physical path delegated to PathUtil.
 */
package com.baidu.ueditor;

import com.codyy.rrt.common.PathUtil;

import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class ExtraPathFormat {

    public static String genRandomFileName(String suffix) {
        // The suffix is appended unchanged, so it must include its dot: ".png" gives "<uuid>.png".
        return UUID.randomUUID().toString() + suffix;
    }

    public static String genVisitPath(String path, String fileName) {
        // Slashes are not trimmed, so path "img/" yields "img//name".
        return path + "/" + fileName;
    }

    public static String genPhysicalPath(String fileName) throws NoSuchAlgorithmException {
        return PathUtil.buildPath(fileName);
    }
	
}
