/*
 * Computes the MD5 request signature that GatewayStub recomputes to verify each incoming call.
 */
package com.fenlevan.open.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.DigestUtils;

public class SignUtils {

    /**
     * 生成签名：参数按键名排序，去掉sign及空值，拼接为 key1=value1&key2=value2&secret=密钥，取其UTF-8字节的MD5(32位大写)
     *
     * @param params 请求参数
     * @param secret 分配的密钥
     * @return 签名
     */
    public static String generateSign(Map<String, Object> params, String secret) {
        StringBuilder text = new StringBuilder();
        // Copying into a TreeMap sorts the keys by String order without touching the caller's map;
        // uppercase sorts before lowercase, and a null key throws NullPointerException.
        for (Map.Entry<String, Object> entry : new TreeMap<>(params).entrySet()) {
            // A null value becomes null here and a blank one fails isNotBlank, so neither adds a
            // pair; other values are written via toString, e.g. 2L as 2.
            String value = Objects.toString(entry.getValue(), null);
            if (!"sign".equals(entry.getKey()) && StringUtils.isNotBlank(value)) {
                text.append(entry.getKey()).append('=').append(value).append('&');
            }
        }
        // The secret always ends the text, even with no pairs: {b=2, a=1} with secret s gives
        // a=1&b=2&secret=s.
        text.append("secret=").append(secret);
        return DigestUtils.md5DigestAsHex(text.toString().getBytes(StandardCharsets.UTF_8)).toUpperCase();
    }
}
