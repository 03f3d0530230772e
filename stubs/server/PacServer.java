/*
 * Stand-in for the app's server, which is not in this repository. Its package validation is a
 * licence check, so this stand-in always refuses it; it accepts and prints crash reports.
 * Run: java stubs/server/PacServer.java [port]   (listens on 127.0.0.1, by default port 18080, the
 * port of request_address in src/main/res/values/strings.xml)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PacServer {
    private static final String PATH = "/api/phoneApp/pac/validate/";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PacServer::handle);
        server.start();
        System.out.println("PacServer listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (post && path.equals(PATH + "validatePackage")) {
            String message = "套餐验证未通过：应用 " + field(body, "appId") + "，设备 "
                    + exchange.getRequestHeaders().getFirst("deviceNum") + " 未获授权";
            System.out.println("validatePackage refused: " + body);
            answer(exchange, 200, "{\"success\": false, \"message\": \"" + message + "\"}");
        } else if (post && path.equals(PATH + "addErrorInfo")) {
            System.out.println("addErrorInfo: " + body);
            answer(exchange, 200, "{\"success\": true}");
        } else {
            answer(exchange, 404, "{\"success\": false, \"message\": \"not found\"}");
        }
    }

    /** The value of a plain JSON field (a number, a string or a literal), as its text. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
