/*
 * Plain stand-in for the host framework's editor attachment helper, which no machine here has:
 * it records each attachment and gives its url, the stored file's url with the attachment's id.
 */
package com.epoint.basic.util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class EditorUtil9 {
    /** Each recorded attachment: url, folder, name. */
    public static final List<String[]> ATTACHMENTS = new ArrayList<String[]>();

    public String addEditorAttach(String url, String folder, String name) {
        ATTACHMENTS.add(new String[] { url, folder, name });
        System.out.println("[framework stand-in] attachment url=" + url + " folder=" + folder + " name=" + name);
        return url + "?attachGuid=" + UUID.randomUUID();
    }
}
