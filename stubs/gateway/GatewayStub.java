/*
 * 示例数据网关的替身(stand-in)：真实网关在此无法使用，仅供测试与示例在本机回环地址上调用。
 * 它按 SignUtils 的规则校验 appId 与签名，并回显接口名、请求方式、业务参数和请求体，不含真实网关的业务数据。
 */
package gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenlevan.open.sdk.utils.SignUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

public class GatewayStub {

    public static HttpServer start(int port, String appId, String secret) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/gateway", exchange -> answer(exchange, appId, secret));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String appId, String secret) throws IOException {
        Map<String, Object> query = new LinkedHashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(decode(keyValue[0]), keyValue.length > 1 ? decode(keyValue[1]) : "");
            }
        }
        Object sign = query.remove("sign");
        Object method = query.get("method");
        JSONObject result = new JSONObject(true);
        if (!appId.equals(query.get("appId")) || sign == null || !sign.equals(SignUtils.generateSign(query, secret))) {
            result.put("code", "401");
            result.put("msg", "appId或签名校验失败");
        } else if (method == null || method.toString().trim().isEmpty()) {
            result.put("code", "400");
            result.put("msg", "缺少调用接口名method");
        } else {
            JSONObject content = new JSONObject(true);
            content.put("method", method);
            content.put("httpMethod", exchange.getRequestMethod());
            query.remove("appId");
            query.remove("method");
            query.remove("timestamp");
            content.put("params", query);
            Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            if (scanner.hasNext()) {
                content.put("body", JSON.parse(scanner.next()));
            }
            result.put("code", "200");
            result.put("msg", "success");
            result.put("content", content);
        }
        byte[] bytes = result.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String decode(String text) throws IOException {
        return URLDecoder.decode(text, "UTF-8");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String appId = args.length > 1 ? args[1] : "demo-app";
        String secret = args.length > 2 ? args[2] : "demo-secret";
        HttpServer server = start(port, appId, secret);
        System.out.println("示例数据网关替身已启动：http://127.0.0.1:" + server.getAddress().getPort() + "/gateway");
    }
}
