/*
 * Exercises OpenClient end to end against a GatewayStub started once per class on a free loopback
 * port, with appId test-app and secret test-secret. Every client comes from builder(), whose
 * success and fail callbacks append to per-test lists. Tests then assert which callback got which
 * returned object. They cover parameter signing, URL encoding, the three verbs, answer judging,
 * transport errors, pre-send checks and OpenClient.main output.
 */
package com.fenlevan.open.sdk.client;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import gateway.GatewayStub;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.util.DigestUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class OpenClientTest {
    private static HttpServer gateway;
    private static String url;

    /**
     * JUnit 4 makes a new instance for each test method, so these lists start empty in every test.
     */
    private final List<JSONObject> succeeded = new ArrayList<>();
    private final List<JSONObject> failed = new ArrayList<>();

    @BeforeClass
    public static void startGateway() throws Exception {
        // Port 0 lets the OS choose a free port; the URL is then built from the port actually
        // bound.
        gateway = GatewayStub.start(0, "test-app", "test-secret");
        url = "http://127.0.0.1:" + gateway.getAddress().getPort() + "/gateway";
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop(0);
    }

    /**
     * Tests change one setting by calling its setter again on this builder, relying on the later
     * value replacing the earlier one, e.g. secret("wrong").
     */
    private OpenClientBuilder builder() {
        return OpenClientBuilder.getDefaultBuilder().url(url).appId("test-app").secret("test-secret")
                .method("test.method").success(succeeded::add).fail(failed::add);
    }

    @Test
    public void requestParamsAreSignedByTheRule() {
        JSONObject requestParams = builder().params(Collections.singletonMap("pageNo", 1)).build().getRequestParams();
        // The expected key order is appId, method, timestamp, the business params, then sign, so
        // the request map keeps insertion order rather than sorted order.
        assertEquals(Arrays.asList("appId", "method", "timestamp", "pageNo", "sign"), new ArrayList<>(requestParams.keySet()));
        // The signed text is sorted instead: pageNo comes before timestamp because p sorts before
        // t, and sign itself is left out.
        String text = "appId=test-app&method=test.method&pageNo=1&timestamp=" + requestParams.get("timestamp")
                + "&secret=test-secret";
        assertEquals(DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8)).toUpperCase(), requestParams.get("sign"));
    }

    @Test
    public void getSendsSignedParamsAndCallsSuccess() {
        Map<String, Object> params = new HashMap<>();
        params.put("pageNo", 1);
        // Space, plus, ampersand and Chinese characters check that query values are URL encoded;
        // an unencoded & would split the value into a second pair.
        params.put("keyword", "数据 C++&Java");
        JSONObject result = builder().params(params).build().doGet();
        assertEquals("200", result.getString("code"));
        JSONObject content = result.getJSONObject("content");
        assertEquals("test.method", content.getString("method"));
        assertEquals("GET", content.getString("httpMethod"));
        Map<String, Object> echoed = new HashMap<>();
        // The stub decodes query values as strings, so pageNo 1 is expected back as "1".
        echoed.put("pageNo", "1");
        echoed.put("keyword", "数据 C++&Java");
        assertEquals(echoed, content.getJSONObject("params"));
        // success must run exactly once, with the same object doGet returned.
        assertEquals(Collections.singletonList(result), succeeded);
    }

    @Test
    public void deleteSendsDelete() {
        assertEquals("DELETE", builder().build().doDelete().getJSONObject("content").getString("httpMethod"));
    }

    @Test
    public void postSendsTheBodyAsJsonWhateverContentTypeIsSet() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/plain");
        JSONObject body = new JSONObject();
        body.put("name", "n");
        Map<String, Object> params = Collections.singletonMap("keyword", "数据 C++&Java");
        // Besides the JSON body echoed back, the params are expected in the POST's query even
        // though Content-Type is text/plain.
        JSONObject result = builder().headers(headers).params(params).requestBody(body).build().doPost();
        assertEquals(body, result.getJSONObject("content").getJSONObject("body"));
        assertEquals(params, result.getJSONObject("content").getJSONObject("params"));
    }

    @Test
    public void answersAreJudgedByGatewayCodeAndSuccessField() {
        // The stub reports a bad signature as code 401 inside an HTTP 200 response, so this
        // failure is recognised from the body.
        JSONObject unauthorised = builder().secret("wrong").build().doGet();
        assertEquals("401", unauthorised.getString("code"));
        // With successCode httpMethod and successValue GET, the echoed GET answer goes to success;
        // expecting POST sends the same kind of answer to fail.
        JSONObject matched = builder().successCode("httpMethod").successValue("GET").build().doGet();
        JSONObject unmatched = builder().successCode("httpMethod").successValue("POST").build().doGet();
        assertEquals(Collections.singletonList(matched), succeeded);
        assertEquals(Arrays.asList(unauthorised, unmatched), failed);
    }

    @Test
    public void transportErrorsGoToFail() throws Exception {
        // The stub registers only /gateway, so /other gets the HTTP server's 404.
        String otherPath = url.replace("/gateway", "/other");
        JSONObject getNotFound = builder().url(otherPath).build().doGet();
        JSONObject postNotFound = builder().url(otherPath).build().doPost();
        int closedPort;
        // Binding port 0 and closing the socket at once yields a port with no listener, so the
        // DELETE cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        JSONObject unreachable = builder().url("http://127.0.0.1:" + closedPort + "/gateway").build().doDelete();
        // Transport errors carry a Spring HttpStatus enum as code, not the string codes the
        // gateway returns.
        assertEquals(HttpStatus.NOT_FOUND, getNotFound.get("code"));
        assertEquals(HttpStatus.NOT_FOUND, postNotFound.get("code"));
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, unreachable.get("code"));
        assertEquals(Arrays.asList(getNotFound, postNotFound, unreachable), failed);
        assertEquals(0, succeeded.size());
    }

    @Test
    public void requiredSettingsStopCallsBeforeTheySend() {
        // processBeforeRequest returns an error JSON for a blank url, appId, method or secret, and
        // null when all are present.
        assertEquals("示例数据网关地址为空或不合法", builder().url(" ").build().processBeforeRequest().get("msg"));
        assertEquals("缺少必填参数：应用appId", builder().appId("").build().processBeforeRequest().get("msg"));
        assertEquals("缺少必填参数：调用接口名method", builder().method(null).build().processBeforeRequest().get("msg"));
        assertEquals("缺少必填参数:应用在示例数据网关的私钥", builder().secret("").build().processBeforeRequest().get("msg"));
        assertNull(builder().build().processBeforeRequest());
        // 网关收到请求会答401，这里应在发送前就返回校验错误
        JSONObject getError = builder().secret("").build().doGet();
        JSONObject postError = builder().secret("").build().doPost();
        assertEquals("缺少必填参数:应用在示例数据网关的私钥", getError.get("msg"));
        assertEquals("缺少必填参数:应用在示例数据网关的私钥", postError.get("msg"));
        // Validation errors use the string "500" as code and are also passed to fail.
        assertEquals("500", getError.get("code"));
        assertEquals("500", postError.get("code"));
        assertEquals(Arrays.asList(getError, postError), failed);
    }

    @Test
    public void demoPrintsTheFailLine() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured as UTF-8 because the expected line contains Chinese; the finally
        // block restores System.out even if main throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            OpenClient.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // trim drops the trailing line separator, so nothing but the fail line may be printed.
        assertEquals("错误{\"hello\":\"test\"}", printed.toString("UTF-8").trim());
    }
}
