/*
 * Collects settings for one OpenClient through chained setters, each returning the same builder.
 * OpenClient's constructor reads the package-private fields directly, so build() snapshots the
 * current values. Instances come only from getDefaultBuilder, which starts with 10000 ms connect
 * and read timeouts and every other field null. The headers and params maps are held by reference,
 * not copied.
 */
package com.fenlevan.open.sdk.client;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class OpenClientBuilder {
    /**
     * 数据网关地址
     */
    String url;
    /**
     * 分配的密钥
     */
    String secret;
    /**
     * 分配的应用ID
     */
    String appId;
    /**
     * 调用的接口名
     */
    String method;
    /**
     *  连接超时时间 默认10s
     */
    int connectTimeout = 10000;
    /**
     *  读取超时时间 默认10s
     */
    int readTimeout = 10000;
    /**
     * 后台接口执行成功判断字段名称，不设置则使用默认匹配(http状态码判断)
     */
    String successCode;

    /**
     * 后台接口执行成功判断字段值，不设置则使用默认匹配(http状态码判断)
     */
    String successValue;

    /**
     * 请求头
     */
    Map<String, String> headers;

    // 文件(目前暂时不用文件)
    File file;

    String fileParamName;

    List<File> files;

    Map<String, ? extends Object> params;
    /**
     * 请求内容
     */
    Object requestBody;
    /**
     * 成功回调
     * 需注意的是，该回调在接口或者网络异常情况下无法执行
     */
    Consumer<JSONObject> success;
    /**
     * 失败回调
     */
    Consumer<JSONObject> fail;

    /**
     * Private, so getDefaultBuilder is the only way to get a builder.
     */
    private OpenClientBuilder() {
    }

    public OpenClientBuilder secret(String secret) {
        this.secret = secret;
        return this;
    }

    public OpenClientBuilder url(String url) {
        this.url = url;
        return this;
    }

    public OpenClientBuilder appId(String appId) {
        this.appId = appId;
        return this;
    }

    public OpenClientBuilder connectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public OpenClientBuilder readTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public OpenClientBuilder successCode(String successCode) {
        this.successCode = successCode;
        return this;
    }

    public OpenClientBuilder successValue(String successValue) {
        this.successValue = successValue;
        return this;
    }

    public OpenClientBuilder method(String method) {
        this.method = method;
        return this;
    }

    /**
     * The same map reaches the client; a POST removes "Content-Type" from it.
     */
    public OpenClientBuilder headers(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public OpenClientBuilder fileParamName(String fileParamName) {
        this.fileParamName = fileParamName;
        return this;
    }

    public OpenClientBuilder file(File file) {
        this.file = file;
        return this;
    }

    /**
     * Overload of file that sets the list field, not the single file.
     */
    public OpenClientBuilder file(List<File> files) {
        this.files = files;
        return this;
    }

    /**
     * Merged after appId, method and timestamp, so keys with those names override them before
     * signing.
     */
    public OpenClientBuilder params(Map<String, ? extends Object> params) {
        this.params = params;
        return this;
    }


    public OpenClientBuilder requestBody(Object requestBody) {
        this.requestBody = requestBody;
        return this;
    }

    /**
     * Runs only when handleResult decides on success, never on a validation or transport error.
     */
    public OpenClientBuilder success(Consumer<JSONObject> success) {
        this.success = success;
        return this;
    }

    public OpenClientBuilder fail(Consumer<JSONObject> fail) {
        this.fail = fail;
        return this;
    }


    /**
     * Each call makes a new client from the current values and resets the shared factory timeouts
     * to this builder's.
     */
    public OpenClient build() {
        return new OpenClient(this);
    }

    public static OpenClientBuilder getDefaultBuilder() {
        return new OpenClientBuilder();
    }

}
