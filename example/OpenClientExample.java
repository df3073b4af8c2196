/*
 * Makes three calls through the SDK client (a GET with query params, a POST with a JSON body and a
 * DELETE) and prints what each returns. The gateway address, appId and secret come from the
 * command line. Every call starts from a new builder from builder(args), so nothing set for one
 * call carries into the next.
 */
package example;

import com.alibaba.fastjson.JSONObject;
import com.fenlevan.open.sdk.client.OpenClientBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK调用示例，参数：网关地址 appId 密钥
 */
public class OpenClientExample {

    public static void main(String[] args) {
        Map<String, Object> params = new HashMap<>();
        params.put("pageNo", 1);
        params.put("keyword", "demo");
        JSONObject body = new JSONObject();
        body.put("name", "demo");
        body.put("count", 2);

        System.out.println("GET: " + builder(args).method("demo.data.query").params(params).build().doGet());
        System.out.println("POST: " + builder(args).method("demo.data.save").requestBody(body).build().doPost());
        System.out.println("DELETE: " + builder(args).method("demo.data.delete").build().doDelete());
    }

    /**
     * Reads args in the order url, appId, secret; with fewer than three, this throws
     * ArrayIndexOutOfBoundsException before any request is made.
     */
    private static OpenClientBuilder builder(String[] args) {
        return OpenClientBuilder.getDefaultBuilder()
                .url(args[0])
                .appId(args[1])
                .secret(args[2])
                .success(result -> System.out.println("调用成功：" + result))
                .fail(result -> System.out.println("调用失败：" + result));
    }
}
