/*
 * Small working replacement for Qiniu's upload server, which no machine here reaches, on the
 * JDK's HttpServer. It takes the SDK's multipart POST (token, file, key), checks the token
 * (AK ":" URL-safe Base64 of HmacSHA1(SK, encodedPolicy) ":" encodedPolicy, whose scope names the
 * bucket), stores the file under <folder>/<bucket>/<key> and answers {"hash", "key"}; a bad token
 * or bucket gets 401 and nothing is stored.
 * Start: java -cp stubs/qiniu/target/classes org.elmelin.stubs.QiniuUpServer PORT FOLDER AK SK BUCKET
 */
package org.elmelin.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class QiniuUpServer {
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    /**
     * Only the text before any colon is taken, so a scope of bucket:key is checked as the bucket
     * alone, while Qiniu also holds such an upload to that key.
     */
    private static final Pattern SCOPE = Pattern.compile("\"scope\":\"([^\":]*)");

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3], args[4]);
        System.out.println("Qiniu upload stand-in on http://localhost:" + args[0] + ", storing under " + args[1]);
    }

    public static HttpServer start(int port, File folder, String ak, String sk, String bucket) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> parts = parts(exchange.getRequestHeaders().getFirst("Content-Type"),
                    readAll(exchange.getRequestBody()));
            String key = parts.get("key");
            int status = 401;
            String answer = "{\"error\":\"bad token\"}";
            if (parts.containsKey("file") && valid(parts.get("token"), ak, sk, bucket)) {
                byte[] file = parts.get("file").getBytes(StandardCharsets.ISO_8859_1);
                File target = new File(new File(folder, bucket), key);
                target.getParentFile().mkdirs();
                Files.write(target.toPath(), file);
                status = 200;
                answer = "{\"hash\":\"" + hash(file) + "\",\"key\":\"" + key + "\"}";
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The form fields of a multipart body, each value as ISO-8859-1 text that keeps its bytes. */
    private static Map<String, String> parts(String contentType, byte[] body) {
        Map<String, String> parts = new HashMap<String, String>();
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]*).*", "$1");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(part);
            if (headerEnd >= 0 && name.find() && name.start() < headerEnd) {
                parts.put(name.group(1), part.substring(headerEnd + 4, part.length() - 2));
            }
        }
        return parts;
    }

    /**
     * The put policy's deadline is never read here, so an expired token still passes, unlike
     * Qiniu, which refuses it.
     */
    private static boolean valid(String token, String ak, String sk, String bucket) {
        String[] fields = token == null ? new String[0] : token.split(":");
        if (fields.length != 3 || !fields[0].equals(ak)) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(sk.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String sign = Base64.getUrlEncoder().encodeToString(mac.doFinal(fields[2].getBytes(StandardCharsets.UTF_8)));
            Matcher scope = SCOPE.matcher(new String(Base64.getUrlDecoder().decode(fields[2]), StandardCharsets.UTF_8));
            return sign.equals(fields[1]) && scope.find() && scope.group(1).equals(bucket);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Plain URL-safe Base64 of the SHA-1; Qiniu's hash of a small file also puts a prefix byte
     * before the digest, so the two values differ.
     */
    private static String hash(byte[] data) {
        try {
            return Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
