// Stand-in for the two file hosts that publish the app's encrypted line list (Common.githubHtmlUrl and
// Common.gitlabHtmlUrl). It serves the plain JSON list of stubs/lines.json on localhost:8081 and
// localhost:8082, each GET answered as {"code":0,"data":"<hex>"}: the list Base64-encoded, encrypted
// with AES/ECB/PKCS5Padding under the key that EncryptDecrypt holds, and hex-encoded.
// Run from the project folder: java stubs/linesource/LineSource.java [lines file]
package linesource;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LineSource {

    private static final byte[] KEY = "dortetixRabbit16".getBytes(StandardCharsets.UTF_8);

    /** The answer that publishes the JSON list of lines. */
    public static String answer(String lines) throws Exception {
        byte[] base64 = Base64.getEncoder().encode(lines.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return "{\"code\":0,\"data\":\"" + HexFormat.of().formatHex(cipher.doFinal(base64)) + "\"}";
    }

    public static void main(String[] args) throws IOException {
        Path lines = Path.of(args.length > 0 ? args[0] : "stubs/lines.json");
        for (int port : new int[] {8081, 8082}) {
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            server.createContext("/", exchange -> {
                byte[] body;
                try {
                    body = answer(Files.readString(lines)).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    throw new IOException(e);
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            System.out.println("line source on http://localhost:" + port + "/lines");
        }
    }
}
