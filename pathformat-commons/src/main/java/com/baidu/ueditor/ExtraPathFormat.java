/*
 * Builds names and locations for stored files: a random file name, a visit path joining a
 * directory and name, and a physical path under the folder set in ImageConfig.
 */
package com.baidu.ueditor;

import com.codyy.commons.context.SpringContext;
import com.codyy.commons.servlet.ImageConfig;
import com.codyy.commons.servlet.ImageUtil;

import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class ExtraPathFormat {
    public static String genRandomFileName(final String suffix) {
        // The suffix is appended unchanged, so it must carry its own dot, as in ".png".
        return UUID.randomUUID().toString() + suffix;
    }

    public static String genVisitPath(final String path, final String fileName) {
        return path + "/" + fileName;
    }

    public static String genPhysicalPath(final String fileName) throws NoSuchAlgorithmException {
        // ImageConfig is looked up from the Spring context on each call, so the context must be
        // started before this runs.
        final ImageConfig config = SpringContext.getBean(ImageConfig.class);
        return ImageUtil.buildFile(config.getFolder(), fileName);
    }
}
