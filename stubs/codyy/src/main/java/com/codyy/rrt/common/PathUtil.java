/*
 * Stand-in for the physical path helper of the host platform, which no registry serves: it
 * builds the path of a file under the one upload folder that ImageConfig names.
 */
package com.codyy.rrt.common;

import com.codyy.commons.servlet.ImageConfig;
import com.codyy.commons.servlet.ImageUtil;

import java.security.NoSuchAlgorithmException;

public class PathUtil {
    public static String buildPath(String fileName) throws NoSuchAlgorithmException {
        return ImageUtil.buildFile(new ImageConfig().getFolder(), fileName);
    }
}
