/*
 * Before each test this starts QiniuUpServer on a free port with a temporary store, and writes the
 * ueditor.properties that points QiniuUtil at it. The tests check that an upload lands under
 * store/bucket at the url's path, and that a wrong secret key makes uploadFile throw IOException
 * with nothing stored.
 */
package com.baidu.ueditor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.elmelin.stubs.QiniuUpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** QiniuUtil.uploadFile against the stand-in of Qiniu's upload server. */
public class QiniuUtilTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();
    private HttpServer server;
    private File store;
    private File file;

    @Before
    public void start() throws Exception {
        store = temporaryFolder.newFolder();
        // Port 0 lets the system pick a free port, which settings reads back from the server.
        server = QiniuUpServer.start(0, store, "ak", "sk", "bucket");
        file = temporaryFolder.newFile("a.png");
        Files.write(file.toPath(), new byte[] { 1, 2, 3, 13, 10, 45, 45 });
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Writes the ueditor.properties that QiniuUtil reads from the class path. */
    private void settings(String sk) throws Exception {
        String settings = "ueditor.qiniu.ak=ak\nueditor.qiniu.sk=" + sk + "\nueditor.qiniu.bucket=bucket\n"
                + "ueditor.qiniu.uphost=http://localhost:" + server.getAddress().getPort() + "\n";
        // Written into target/test-classes so the class path sees it; each test rewrites it before
        // its upload.
        Files.write(new File("target/test-classes/ueditor.properties").toPath(), settings.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void uploadFileStoresTheFileUnderItsKey() throws Exception {
        settings("sk");
        QiniuUtil.uploadFile("/editor/upload/a.png", file.getPath());
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(store, "bucket/editor/upload/a.png").toPath()));
    }

    @Test
    public void aWrongSecretKeyFailsAndStoresNothing() throws Exception {
        settings("wrong");
        try {
            QiniuUtil.uploadFile("/editor/upload/a.png", file.getPath());
            fail("a refused upload must throw");
        } catch (IOException e) {
            assertFalse(new File(store, "bucket").exists());
        }
    }
}
