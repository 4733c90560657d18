package com.baidu.ueditor;

import com.codyy.rrt.common.PathUtil;

import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class ExtraPathFormat {

    public static String genRandomFileName(String suffix) {
        // Suffix is appended verbatim, so include the dot: ".png" gives a 36-character UUID plus
        // ".png".
        String fileName = UUID.randomUUID().toString() + suffix;
        return fileName;
    }

    public static String genVisitPath(String path, String fileName) {
        // Slashes are not trimmed, so path "img/" yields "img//name".
        String visitPath = path + "/" + fileName;
        return visitPath;
    }

    public static String genPhysicalPath(String fileName) throws NoSuchAlgorithmException {
        return PathUtil.buildPath(fileName);
    }
	
}
