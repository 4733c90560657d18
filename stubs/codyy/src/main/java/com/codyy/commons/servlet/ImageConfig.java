/*
 * Stand-in for the host platform's image settings, which no registry serves. The folder is the
 * system property upload.root, else the physicsPath of the config.json on the class path.
 */
package com.codyy.commons.servlet;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ImageConfig {
    public String getFolder() {
        String folder = System.getProperty("upload.root");
        if (folder != null) {
            return folder;
        }
        return new JSONObject(new JSONTokener(Thread.currentThread().getContextClassLoader()
                .getResourceAsStream("config.json"))).getString("physicsPath");
    }
}
