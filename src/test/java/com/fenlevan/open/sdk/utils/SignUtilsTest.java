/*
 * Checks generateSign on a map mixing a Long, a String, a null, a blank value and a stale sign
 * entry.
 */
package com.fenlevan.open.sdk.utils;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class SignUtilsTest {

    @Test
    public void signsSortedNonBlankParamsWithTheSecret() {
        Map<String, Object> params = new HashMap<>();
        // 2L is written as 2, while c (null), d (blank) and sign are left out, so only a and b
        // reach the signed text.
        params.put("b", 2L);
        params.put("a", "1");
        params.put("c", null);
        params.put("d", " ");
        params.put("sign", "old");
        // printf 'a=1&b=2&secret=s' | md5sum
        assertEquals("220373B5AEBB402685A2D5C4F3CA39D4", SignUtils.generateSign(params, "s"));
    }
}
