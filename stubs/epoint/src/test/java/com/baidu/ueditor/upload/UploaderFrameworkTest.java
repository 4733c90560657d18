package com.baidu.ueditor.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.epoint.basic.bizlogic.base.attach.service.FrameAttachInfoNewService9;
import com.epoint.basic.util.EditorUtil9;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.elmelin.ueditor.consts.UeditorConsts;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockPart;

/** Uploader.doExec with the host framework's stand-in on the class path. */
public class UploaderFrameworkTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void uploadIsRegisteredAsAttachmentAndAnswersItsEncodedUrl() throws Exception {
        String folder = temporaryFolder.getRoot().getPath();
        System.setProperty("upload.root", folder);
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/editor/controller");
        request.addPart(new MockPart("upfile", "a.png", new byte[] { 1, 2 }));
        Map<String, Object> conf = new HashMap<String, Object>();
        conf.put(UeditorConsts.FIELD_NAME, "upfile");
        conf.put("maxSize", 10L);
        conf.put("allowFiles", Arrays.asList(".png"));
        conf.put("urlPrefix", "/editor/upload");

        JSONObject state = JSON.parseObject(new Uploader(request, conf).doExec().toJSONString());
        String name = state.getString("title");
        String[] attachment = EditorUtil9.ATTACHMENTS.get(0);
        assertArrayEquals(new String[] { "/editor/upload/" + name, folder + "/", name }, attachment);
        assertTrue(state.getString("url").matches("/editor/upload/" + name + "\\?attachGuid=[0-9a-f-]{36}&defense=[0-9a-f]+"));
        assertEquals(1, FrameAttachInfoNewService9.closed);
    }
}
