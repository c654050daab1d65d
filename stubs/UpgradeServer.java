/*
 * Stand-in for the upgrade server, which can't be had here. Not part of the library.
 *
 * Run: java stubs/UpgradeServer.java PORT VERSION BUILD_NO APK_FILE
 *
 * POST (any path): reads appBuildNo from the check's JSON body and answers
 *   {"code":200,"message":"ok","data":{version, appBuildNo, md5, downloadUrl}} when BUILD_NO is higher,
 *   data null when it is not, and {"code":400,...} for a body without appBuildNo.
 * GET /app.apk: the APK file, whose md5 the check announces.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpgradeServer {
    private static final Pattern BUILD_NO = Pattern.compile("\"appBuildNo\"\\s*:\\s*\"?(\\d+)");

    public static void main(String[] args) throws Exception {
        final int port = Integer.parseInt(args[0]);
        final String version = args[1];
        final int buildNo = Integer.parseInt(args[2]);
        final byte[] apk = Files.readAllBytes(Path.of(args[3]));
        final String md5 = md5(apk);

        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            if ("GET".equals(exchange.getRequestMethod()) && "/app.apk".equals(exchange.getRequestURI().getPath())) {
                send(exchange, "application/vnd.android.package-archive", apk);
                return;
            }
            final Matcher matcher = BUILD_NO.matcher(body);
            final String json;
            if (!matcher.find()) {
                json = "{\"code\":400,\"message\":\"appBuildNo is missing\",\"data\":null}";
            } else if (buildNo > Long.parseLong(matcher.group(1))) {
                final String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/app.apk";
                json = "{\"code\":200,\"message\":\"ok\",\"data\":{\"version\":\"" + version + "\",\"appBuildNo\":" + buildNo
                    + ",\"md5\":\"" + md5 + "\",\"downloadUrl\":\"" + url + "\"}}";
            } else {
                json = "{\"code\":200,\"message\":\"ok\",\"data\":null}";
            }
            System.out.println("  -> " + json);
            send(exchange, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("upgrade stub on http://127.0.0.1:" + port + "/ with " + version + " (build " + buildNo + "), apk md5 " + md5);
    }

    private static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5(byte[] bytes) throws Exception {
        final StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
