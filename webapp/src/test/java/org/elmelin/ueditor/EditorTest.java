/*
 * Drives the whole web app through WebApp.perform with Spring mock requests. Editor actions go to
 * /editor/controller with the action parameter, and stored files are fetched back by their
 * answered url, with or without a Range header. Tests read the project's config.json, or a changed
 * copy that useConfig writes and points ConfigLocationServlet.filePath at; since ActionServlet
 * loads the config on each request, the copy takes effect at once. Covered are uploads of each
 * kind, chunked video, overlapping requests, listing, refused paths and suffixes, error messages
 * and executors named in the settings.
 */
package org.elmelin.ueditor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.ueditor.define.BaseState;
import com.baidu.ueditor.define.State;
import com.baidu.ueditor.filter.ConfigLocationServlet;
import com.baidu.ueditor.filter.PropConfigUtils;
import com.baidu.ueditor.filter.UeditorResourceServlet;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import org.elmelin.ueditor.consts.UeditorConsts;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPart;
import org.springframework.mock.web.MockServletConfig;

/** Each job of the web app, through its servlets as web.xml joins them. */
public class EditorTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();
    private WebApp app;
    private File uploadDir;

    @Before
    public void start() throws Exception {
        app = new WebApp();
        // This is the folder uploads are stored in, made up front so tests can write files
        // straight into it.
        uploadDir = new File(readConfig().getString("physicsPath"));
        uploadDir.mkdirs();
    }

    private static JSONObject readConfig() throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(ConfigLocationServlet.getFilePath())), UTF_8));
    }

    /** Points the web app at a copy of its config.json with these keys and values set. */
    private void useConfig(String... keysAndValues) throws Exception {
        JSONObject config = readConfig();
        // Keys and values alternate, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        File file = temporaryFolder.newFile();
        Files.write(file.toPath(), config.toJSONString().getBytes(UTF_8));
        // Values go in as strings; imageListSize "1" still works because fastjson's getIntValue
        // parses text.
        ConfigLocationServlet.filePath = file.getPath();
    }

    private JSONObject action(String action, MockHttpServletRequest request) throws Exception {
        request.setRequestURI("/editor/controller");
        request.setParameter(UeditorConsts.ACTION, action);
        return JSON.parseObject(app.perform(request).getContentAsString());
    }

    private JSONObject upload(String action, String fileName, byte[] data) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", null);
        // upfile must match the action's FieldName in config.json, or BinaryUploader finds no
        // part.
        request.addPart(new MockPart("upfile", fileName, data));
        return action(action, request);
    }

    private JSONObject scrawl(byte[] data) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", null);
        // A scrawl is sent as Base64 text in a request parameter, not as a file part.
        request.setParameter("upfile", Base64.getEncoder().encodeToString(data));
        return action("uploadscrawl", request);
    }

    private JSONObject list(String action, String start) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", null);
        request.setParameter("start", start);
        return action(action, request);
    }

    private MockHttpServletResponse get(String url, String range) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", url);
        if (range != null) {
            request.addHeader("Range", range);
        }
        return app.perform(request);
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes each array the same on every run.
        new Random(size).nextBytes(data);
        return data;
    }

    @Test
    public void configAnswersTheSettingsFile() throws Exception {
        assertEquals(readConfig(), action("config", new MockHttpServletRequest("GET", null)));
    }

    @Test
    public void uploadedVideoIsServedInChunksAndImageWhole() throws Exception {
        // 1572864 bytes is 1.5 MiB, so one 1048576-byte chunk leaves 524288 bytes for a second
        // request.
        byte[] video = bytes(1572864);
        byte[] image = bytes(20000);
        String videoUrl = upload("uploadvideo", "clip.mp4", video).getString("url");
        JSONObject imageState = upload("uploadimage", "photo.PNG", image);
        assertEquals("SUCCESS", imageState.getString("state"));
        assertEquals("photo.PNG", imageState.getString("original"));

        // the chunk is mini-size of video.properties
        MockHttpServletResponse first = get(videoUrl, "bytes=0-");
        // The status is 206 because the open range bytes=0- is cut short at one chunk.
        assertEquals(206, first.getStatus());
        assertEquals("bytes 0-1048575/1572864", first.getHeader("Content-Range"));
        assertArrayEquals(Arrays.copyOf(video, 1048576), first.getContentAsByteArray());
        // PropConfigUtils must close the stream it keeps in its in field once the request is
        // served.
        assertFalse(PropConfigUtils.in.getChannel().isOpen());
        MockHttpServletResponse rest = get(videoUrl, "bytes=1048576-");
        // The rest is smaller than a chunk, so the second range runs to the last byte, 1572863.
        assertEquals("bytes 1048576-1572863/1572864", rest.getHeader("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(video, 1048576, video.length), rest.getContentAsByteArray());

        // The file was uploaded as photo.PNG, but BinaryUploader lower-cased the suffix to .png
        // before checking allowFiles and naming the stored file.
        MockHttpServletResponse served = get(imageState.getString("url"), null);
        assertEquals(200, served.getStatus());
        assertEquals("image/png", served.getContentType());
        assertEquals("20000", served.getHeader("Content-Length"));
        assertArrayEquals(image, served.getContentAsByteArray());
    }

    @Test
    public void aRequestServedMeanwhileDoesNotTakeOverAnother() throws Exception {
        // 2000 bytes fit in one chunk, so bytes=0- later answers 0-1999.
        String videoUrl = upload("uploadvideo", "clip.mp4", bytes(2000)).getString("url");
        byte[] image = bytes(100);
        String imageUrl = upload("uploadimage", "photo.png", image).getString("url");
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // the video request waits in its Range header while the image request is given 500 ms
        MockHttpServletRequest slow = new MockHttpServletRequest("GET", videoUrl) {
            @Override
            public String getHeader(String name) {
                // Tells the main thread that the video request is inside the servlet, then holds
                // it until release.
                reading.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return "bytes=0-";
            }
        };
        ExecutorService pool = Executors.newFixedThreadPool(2);
        Future<MockHttpServletResponse> video = pool.submit(() -> app.perform(slow));
        reading.await();
        // Started only once the video request is held, so the two requests overlap.
        Future<MockHttpServletResponse> served = pool.submit(() -> get(imageUrl, null));
        try {
            // A timeout is tolerated, so the test passes whether or not the image waits. What must
            // hold is that, after release, each response answers its own request.
            served.get(500, MILLISECONDS);
        } catch (TimeoutException e) {
            // the image request waits for the video request
        }
        release.countDown();
        assertEquals("bytes 0-1999/2000", video.get().getHeader("Content-Range"));
        assertEquals("image/png", served.get().getContentType());
        assertArrayEquals(image, served.get().getContentAsByteArray());
        pool.shutdown();
    }

    @Test
    public void videoChunksFallBackToBuiltInSizesWithoutVideoProperties() throws Exception {
        // 3145728 bytes is 3 MiB, more than the built-in chunk of 2097152 bytes this test expects.
        String url = upload("uploadvideo", "long.mp4", bytes(3145728)).getString("url");
        // null leaves videoConfigLocation unset, and the second value names a class-path file that
        // does not exist; both must fall back to the same size.
        for (String location : new String[] { null, "classpath:missing.properties" }) {
            MockServletConfig config = new MockServletConfig();
            if (location != null) {
                config.addInitParameter("videoConfigLocation", location);
            }
            UeditorResourceServlet servlet = new UeditorResourceServlet();
            // A servlet of its own, outside WebApp, so init sees only this config.
            servlet.init(config);
            MockHttpServletRequest request = new MockHttpServletRequest("GET", url);
            request.addHeader("Range", "bytes=0-");
            MockHttpServletResponse response = new MockHttpServletResponse();
            servlet.service(request, response);
            // 2097151 is the last byte of a first chunk of 2097152 bytes, which is 2 MiB.
            assertEquals("bytes 0-2097151/3145728", response.getHeader("Content-Range"));
        }
    }

    @Test
    public void uploadedFileIsServed() throws Exception {
        byte[] text = "plain text".getBytes(UTF_8);
        MockHttpServletResponse served = get(upload("uploadfile", "notes.txt", text).getString("url"), null);
        assertEquals(200, served.getStatus());
        // "plain text" is 10 bytes in UTF-8.
        assertEquals("10", served.getHeader("Content-Length"));
        assertArrayEquals(text, served.getContentAsByteArray());
    }

    @Test
    public void scrawlIsSavedFromBase64() throws Exception {
        byte[] png = bytes(300);
        assertArrayEquals(png, get(scrawl(png).getString("url"), null).getContentAsByteArray());
    }

    @Test
    public void listsAllowedFilesOnePageFromStart() throws Exception {
        File dir = temporaryFolder.newFolder();
        // The asserts expect two of these in the image list, three in the file list, and d.exe in
        // neither.
        for (String name : new String[] { "a.png", "b.txt", "sub/c.jpg", "d.exe" }) {
            new File(dir, name).getParentFile().mkdirs();
            new File(dir, name).createNewFile();
        }
        useConfig("physicsPath", dir.getPath(), "imageListSize", "1");
        // With a page size of 1, start 1 is the second sorted image name: a.png comes first, then
        // sub/c.jpg.
        JSONObject images = list("listimage", "1");
        assertEquals("[{\"url\":\"/editor/upload/sub/c.jpg\"}]", images.getString("list"));
        assertEquals(1, images.getIntValue("start"));
        assertEquals(2, images.getIntValue("total"));
        // A null start reaches ActionServlet as no value, so listing starts at 0; total counts
        // every match, not just the page.
        assertEquals(3, list("listfile", null).getIntValue("total"));
    }

    @Test
    public void refusesSuffixesNoListAllowsAndPathsOutsidePhysicsPath() throws Exception {
        Files.write(new File(uploadDir, "tool.exe").toPath(), bytes(10));
        // The file exists in the upload folder, so the 400 comes from the .exe suffix alone.
        assertEquals(400, get("/editor/upload/tool.exe", null).getStatus());
        Files.write(new File(uploadDir.getParentFile(), "outside.png").toPath(), bytes(10));
        // The file exists one level up; the .. must be refused, not resolved to that file.
        assertEquals(400, get("/editor/upload/../outside.png", null).getStatus());
    }

    @Test
    public void errorsAnswerAMessage() throws Exception {
        // A plain GET carries no upfile part.
        assertEquals("no file in the request", action("uploadimage", new MockHttpServletRequest("GET", null)).getString("state"));
        assertEquals("file type not allowed", upload("uploadimage", "notes.txt", bytes(10)).getString("state"));
        assertEquals("file too large", upload("uploadimage", "big.png", bytes(2048001)).getString("state"));
        // The scrawl limit counts decoded bytes, so the same 2048001 bytes fail here even though
        // their Base64 text is longer.
        assertEquals("file too large", scrawl(bytes(2048001)).getString("state"));
        assertEquals("unknown action", action("delete", new MockHttpServletRequest("GET", null)).getString("state"));
        // With the config path at a file that does not exist, even the config action answers
        // config not found.
        ConfigLocationServlet.filePath = "missing.json";
        assertEquals("config not found", action("config", new MockHttpServletRequest("GET", null)).getString("state"));
    }

    /**
     * Public and static with a no-argument constructor, since JsonConfigManager builds it with
     * Class.forName and newInstance.
     */
    public static class Saver implements FileSaveExecutor {
        /**
         * Static so the test can read what the instance built by the app was given.
         */
        static byte[] saved;

        @Override
        public State saveFile(String fileName, String contentType, Map<String, Object> conf, byte[] bytes, State state) {
            saved = bytes;
            state.putInfo("savedAs", fileName);
            return state;
        }
    }

    public static class Lister implements FileListExecutor {
        @Override
        public State getFileList(Map<String, Object> conf, Integer start, Integer size) {
            BaseState state = new BaseState(true);
            // Echoes start and size so the test sees what LocalFileManager passed on.
            state.putInfo("listed", start + "+" + size);
            return state;
        }
    }

    @Test
    public void executorsNamedInTheSettingsSaveAndList() throws Exception {
        useConfig(UeditorConsts.FILE_SAVE_EXECUTOR, Saver.class.getName(),
                UeditorConsts.FILE_LIST_EXECUTOR, Lister.class.getName());
        byte[] image = bytes(100);
        JSONObject state = upload("uploadimage", "x.png", image);
        // The executor got the same generated name that the answer reports as title.
        assertEquals(state.getString("title"), state.getString("savedAs"));
        assertArrayEquals(image, Saver.saved);
        // The answer still carries a physicalPath, but with an executor nothing is written there.
        assertFalse(new File(state.getString("physicalPath")).exists());
        // 5 is the start as sent and 20 is the image list size the test expects from config.json;
        // no folder is walked.
        assertEquals("5+20", list("listimage", "5").getString("listed"));
    }
}
