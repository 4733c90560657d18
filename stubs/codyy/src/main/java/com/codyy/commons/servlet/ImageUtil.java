/*
 * Stand-in for the host platform's image helper, which no registry serves: the physical path of
 * a file is the file name under the folder.
 */
package com.codyy.commons.servlet;

import java.io.File;
import java.security.NoSuchAlgorithmException;

public class ImageUtil {
    public static String buildFile(String folder, String fileName) throws NoSuchAlgorithmException {
        return new File(folder, fileName).getPath();
    }
}
