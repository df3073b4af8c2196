/*
 * Sends one signed HTTP call to a gateway and hands back the JSON reply, with optional success and
 * fail callbacks. An instance is made from an OpenClientBuilder; doGet/doDelete go through
 * doExchange and doPost through exchange. Each path first runs processBeforeRequest, then builds a
 * URI whose query holds appId, method, timestamp, the caller's params and a sign from SignUtils,
 * then sends the call. Every failure is turned into a JSONObject with "code" and "msg" rather than
 * thrown. handleResult then picks the callback. One RestTemplate and one request factory are
 * static and shared by all instances, including their timeouts.
 */
package com.fenlevan.open.sdk.client;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.fenlevan.open.sdk.utils.SignUtils;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.client.UnknownHttpStatusCodeException;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

public class OpenClient {
    private Logger logger = LoggerFactory.getLogger(OpenClient.class);

    /**
     * Built once in the static block and used by every instance, so converter settings apply to
     * all clients.
     */
    private static RestTemplate restTemplate;

    /**
     * Shared by all instances: each constructor call writes its own timeouts here, so the most
     * recently built client's values apply to later requests from any client.
     */
    private static SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();

    //失败编码
    private static final String FAILURE_CODE = "500";
    //    请求状态码
    private static final String SUCCESS_CODE = "200";
    //错误码
    public static final String OPEN_ERROR_CODE = "code";
    //错误消息
    public static final String OPEN_ERROR_MSG = "msg";

    private String url;
    // 商户的密钥
    private String secret;
    //为商户分配的应用Id
    private String appId;
    //连接超时时间
    private int connectTimeout;
    //读取超时时间
    private int readTimeout;
    /**
     * Key looked up inside the response's "content" object; the extra success check in
     * handleResult runs only when both this and successValue are non-blank.
     */
    String successCode;
    String successValue;

    private String method;

    String fileParamName;

    File file;
    List<File> files;

    private Map<String, String> headers;


    private Map<String, ? extends Object> params;
    /**
     * Sent as the JSON body only by the POST path; GET and DELETE send headers alone.
     */
    Object requestBody;

    Consumer<JSONObject> success;

    Consumer<JSONObject> fail;


    static {
        // Forces UTF-8 on the String converter, so the String bodies read by exchange decode as
        // UTF-8 instead of the converter's default charset.
        restTemplate = new RestTemplate(factory);
        List<HttpMessageConverter<?>> messageConverters = restTemplate.getMessageConverters();
        for (HttpMessageConverter messageConverter : messageConverters) {
            if (messageConverter instanceof StringHttpMessageConverter) {
                ((StringHttpMessageConverter) messageConverter).setDefaultCharset(StandardCharsets.UTF_8);
            }
        }
    }

    OpenClient(OpenClientBuilder builder) {
        this.secret = builder.secret;
        this.url = builder.url;
        this.appId = builder.appId;
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.successCode = builder.successCode;
        this.successValue = builder.successValue;
        this.method = builder.method;
        this.headers = builder.headers;
        this.fileParamName = builder.fileParamName;
        this.file = builder.file;
        this.files = builder.files;
        this.params = builder.params;
        this.requestBody = builder.requestBody;
        this.success = builder.success;
        this.fail = builder.fail;
        // Writes to the static factory, not to per-instance state.
        factory.setConnectTimeout(connectTimeout);
        factory.setReadTimeout(readTimeout);
    }

    /**
     * get请求
     *
     * @return 请求结果
     */
    public JSONObject doGet() {
        return doExchange(HttpMethod.GET);
    }

    public JSONObject doDelete() {
        return doExchange(HttpMethod.DELETE);
    }


    /**
     * exchange请求
     *
     * @param method 请求方式
     * @return 请求结果
     */
    private JSONObject doExchange(HttpMethod method) {
        JSONObject errorResult;
        // A validation error calls fail directly and returns without going through handleResult.
        if ((errorResult = processBeforeRequest()) != null) {
            if (fail != null) {
                fail.accept(errorResult);
            }
            return errorResult;
        }
        MultiValueMap<String, String> requestHeaders = new LinkedMultiValueMap<>();
        if (headers != null) {
            requestHeaders.setAll(headers);
        }
        // Headers only, no body; any requestBody is ignored for GET and DELETE.
        HttpEntity httpEntity = new HttpEntity(requestHeaders);
        JSONObject result = new JSONObject();
        // Each call makes a fresh timestamp and signature, so a retry is signed anew.
        URI uri = getRequestUri();
        JSONObject responseBody = null;
        try {
            ResponseEntity<JSONObject> exchange = restTemplate.exchange
                    (uri,
                            method,
                            httpEntity,
                            JSONObject.class);
            responseBody = exchange.getBody();
            if (responseBody == null) {
                result.put(OPEN_ERROR_CODE, FAILURE_CODE);
                result.put(OPEN_ERROR_MSG, "返回结果为null");
            } else {
                result = responseBody;
            }
        } catch (JSONException e) {
            logger.error("OpenClient异常", e);
            result.put(OPEN_ERROR_CODE, FAILURE_CODE);
            result.put(OPEN_ERROR_MSG, "返回结果非法JSON格式，结果为：" + responseBody);
        } catch (HttpClientErrorException e) {
            logger.error("OpenClient异常", e);
            // Stores the HttpStatus enum itself; handleResult reads it as a string, which never
            // equals "200", so this always ends in fail.
            result.put(OPEN_ERROR_CODE, e.getStatusCode());
            result.put(OPEN_ERROR_MSG, e.getMessage());
        } catch (HttpServerErrorException e) {
            logger.error("OpenClient异常", e);
            result.put(OPEN_ERROR_CODE, e.getStatusCode());
            result.put(OPEN_ERROR_MSG, e.getMessage());
        } catch (UnknownHttpStatusCodeException e) {
            logger.error("OpenClient异常", e);
            // resolve gives null for a code Spring does not know, e.g. 599, so "code" is null and
            // handleResult treats it as a failure.
            result.put(OPEN_ERROR_CODE, HttpStatus.resolve(e.getRawStatusCode()));
            result.put(OPEN_ERROR_MSG, e.getMessage());
        } catch (Exception e) {
            logger.error("OpenClient异常", e);
            result.put(OPEN_ERROR_CODE, HttpStatus.INTERNAL_SERVER_ERROR);
            result.put(OPEN_ERROR_MSG, e.getMessage());
        }
        // Even a transport error passes through handleResult, which calls fail once.
        return handleResult(result);
    }


    /**
     * post请求
     *
     * @return 请求结果
     */
    public JSONObject doPost() {
        return exchange(HttpMethod.POST);
    }

    /**
     * post请求
     *
     * @return 请求结果
     */
    private JSONObject exchange(HttpMethod method) {
        JSONObject responseBody = null;
        JSONObject result = new JSONObject();
        try {
            JSONObject errorResult;
            // Kept inside the try here, but a validation error still returns early and skips
            // handleResult.
            if ((errorResult = processBeforeRequest()) != null) {
                if (fail != null) {
                    fail.accept(errorResult);
                }
                return errorResult;
            }
            HttpHeaders httpHeaders = new HttpHeaders();
            if (headers != null) {
                // 移除自定义的contentType，默认使用json格式
                if (headers.containsKey("Content-Type")) {
                    // Removes the key from the map supplied to the builder, so the caller's map is
                    // changed too.
                    headers.remove("Content-Type");
                }
                httpHeaders.setAll(headers);
            }
            // Added after setAll so the JSON content type is always the one sent.
            httpHeaders.add("Content-Type", "application/json;charset=UTF-8");
            HttpEntity<JSONObject> httpEntity = new HttpEntity(requestBody, httpHeaders);
            URI uri = getRequestUri();
            ResponseEntity<String> exchange = restTemplate.exchange
                    (uri,
                            method,
                            httpEntity,
                            String.class);
            // fastjson gives null for an empty body, which leads to the "返回结果为null" branch below.
            responseBody = JSONObject.parseObject(exchange.getBody());
            if (responseBody == null) {
                result.put(OPEN_ERROR_CODE, FAILURE_CODE);
                result.put(OPEN_ERROR_MSG, "返回结果为null");
            } else {
                result = responseBody;
            }
        } catch (JSONException e) {
            logger.error("OpenClient异常", e);
            result.put(OPEN_ERROR_CODE, FAILURE_CODE);
            // responseBody is set only after a successful parse, so the message shows null here.
            result.put(OPEN_ERROR_MSG, "返回结果非法JSON格式，结果为：" + responseBody);
        } catch (HttpClientErrorException e) {
            logger.error("OpenClient异常", e);
            result.put(OPEN_ERROR_CODE, e.getStatusCode());
            result.put(OPEN_ERROR_MSG, e.getMessage());
        } catch (HttpServerErrorException e) {
            logger.error("OpenClient异常", e);
            result.put(OPEN_ERROR_CODE, e.getStatusCode());
            result.put(OPEN_ERROR_MSG, e.getMessage());
        } catch (UnknownHttpStatusCodeException e) {
            logger.error("OpenClient异常", e);
            result.put(OPEN_ERROR_CODE, HttpStatus.resolve(e.getRawStatusCode()));
            result.put(OPEN_ERROR_MSG, e.getMessage());
        } catch (Exception e) {
            logger.error("OpenClient异常", e);
            result.put(OPEN_ERROR_CODE, HttpStatus.INTERNAL_SERVER_ERROR);
            result.put(OPEN_ERROR_MSG, e.getMessage());
        }
        return handleResult(result);
    }


    /**
     * 校验必填参数
     *
     * @return 校验失败时的错误信息，校验通过时为null
     */
    public JSONObject processBeforeRequest() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(OPEN_ERROR_CODE, FAILURE_CODE);
        if (StringUtils.isBlank(url)) {
            jsonObject.put(OPEN_ERROR_MSG, "示例数据网关地址为空或不合法");
            return jsonObject;
        }
        if (StringUtils.isBlank(appId)) {
            jsonObject.put(OPEN_ERROR_MSG, "缺少必填参数：应用appId");
            return jsonObject;
        }
        if (StringUtils.isBlank(method)) {
            jsonObject.put(OPEN_ERROR_MSG, "缺少必填参数：调用接口名method");
            return jsonObject;
        }
        if (StringUtils.isBlank(secret)) {
            jsonObject.put(OPEN_ERROR_MSG, "缺少必填参数:应用在示例数据网关的私钥");
            return jsonObject;
        }
        return null;
    }


    /**
     * @param result   返回结果
     * @return 请求结果
     */
    private JSONObject handleResult(JSONObject result) {
        if (result != null && result.containsKey(OPEN_ERROR_CODE)) {
            // getString turns a numeric 200 into "200", so a numeric or a string code both count
            // as success.
            if (!StringUtils.equals(SUCCESS_CODE, result.getString(OPEN_ERROR_CODE))) {
                if (fail != null) {
                    fail.accept(result);
                }
                return result;
            }
        }
        if (StringUtils.isNotBlank(successCode) && StringUtils.isNotBlank(successValue)) {
            // The body is never null by this point in either request path, since both replace a
            // null body with an error object first.
            if (result == null) {
                result = new JSONObject();
                if (fail != null) {
                    fail.accept(result);
                }
                return result;
            }
            JSONObject content = result.getJSONObject("content");
            if (content == null || !StringUtils.equals(content.getString(successCode), successValue)) {
                if (fail != null) {
                    fail.accept(result);
                }
                return result;
            }
        }
        if (success != null) {
            success.accept(result);
        }
        return result;
    }

    /**
     * 获取请求参数
     *
     * @return 请求参数
     */
    public JSONObject getRequestParams() {
        // Taken on each call, so calling this public method apart from a request gives a different
        // timestamp and sign from the one sent.
        long timestamp = System.currentTimeMillis();
        // true makes the object keep insertion order: appId, method, timestamp, then the caller's
        // params.
        JSONObject requestParams = new JSONObject(true);
        requestParams.put("appId", appId);
        requestParams.put("method", method);
        requestParams.put("timestamp", timestamp);
        if (params != null) {
            // Caller params with the same name replace the appId, method or timestamp value before
            // signing.
            requestParams.putAll(params);
        }
        // 表单数据为空或者为json数据时 不参与签名
        requestParams.put("sign", getSign(requestParams, null));
        return requestParams;
    }

    /**
     * 获取带签名请求参数的请求地址，参数值按UTF-8编码
     *
     * @return 请求地址
     */
    private URI getRequestUri() {
        MultiValueMap<String, String> newParams = new LinkedMultiValueMap<>();
        // Values are percent-encoded here, so build(true) below takes them as already encoded and
        // does not encode them twice.
        getRequestParams().forEach((key, value) -> newParams.set(key,
                value == null ? null : UriUtils.encode(value.toString(), StandardCharsets.UTF_8)));
        return UriComponentsBuilder.fromHttpUrl(url).replaceQueryParams(newParams)
                .build(true).toUri();
    }

    /**
     * 获取签名
     *
     * @param requestParams 请求参数
     * @param requestBody   请求数据
     * @return 签名
     */
    private String getSign(Map<String, Object> requestParams, String requestBody) {
        return SignUtils.generateSign(requestParams, secret);
    }


    /**
     * Runs handleResult on a local object with no network call; the body has no "content", so the
     * fail callback prints it.
     */
    public static void main(String[] args) {
        OpenClientBuilder builder = OpenClientBuilder.getDefaultBuilder();
        builder.successCode("code");
        builder.successValue("123423");
        builder.fail(res -> System.out.println("错误" + res));
        OpenClient openClient = new OpenClient(builder);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("hello", "test");
        openClient.handleResult(jsonObject);
    }

}
