/*
 * Checks that ExtraPathFormat.genPhysicalPath joins a file name to the folder that the upload.root
 * system property names.
 */
package com.baidu.ueditor;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class ExtraPathFormatTest {
    @Test
    public void physicalPathGoesThroughTheImageConfigFolder() throws Exception {
        System.setProperty("upload.root", "/data/upload");
        assertEquals(new File("/data/upload", "a.png").getPath(), ExtraPathFormat.genPhysicalPath("a.png"));
    }
}
