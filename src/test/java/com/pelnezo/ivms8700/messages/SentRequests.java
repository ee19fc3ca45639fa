package com.pelnezo.ivms8700.messages;

import com.loopj.android.http.AsyncHttpClient;
import com.pelnezo.ivms8700.http.ApiClient;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * The form posts that the app's shared HTTP client (ApiClient) sends, as a network trace shows
 * them: the call's name and its parameters. For calls whose reply the app keeps nothing of.
 */
public final class SentRequests implements HttpRequestInterceptor {
    private final List<Map<String, String>> sent = Collections.synchronizedList(new ArrayList<>());

    private SentRequests() {
    }

    /** Starts recording what ApiClient's client sends from now on. */
    public static SentRequests record() throws Exception {
        Field field = ApiClient.class.getDeclaredField("client");
        field.setAccessible(true);
        SentRequests requests = new SentRequests();
        ((DefaultHttpClient) ((AsyncHttpClient) field.get(ApiClient.getInstance())).getHttpClient())
                .addRequestInterceptor(requests);
        return requests;
    }

    @Override
    public void process(HttpRequest request, HttpContext context) throws IOException {
        String uri = request.getRequestLine().getUri();
        Map<String, String> call = new LinkedHashMap<>();
        call.put("call", uri.substring(uri.lastIndexOf('/') + 1));
        if (request instanceof HttpEntityEnclosingRequest && ((HttpEntityEnclosingRequest) request).getEntity() != null) {
            for (String pair : EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity()).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    call.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        sent.add(call);
    }

    /** The parameters of each call of that name sent so far, in order. */
    public List<Map<String, String>> of(String name) {
        List<Map<String, String>> out = new ArrayList<>();
        synchronized (sent) {
            for (Map<String, String> call : sent) {
                if (name.equals(call.get("call"))) {
                    Map<String, String> params = new LinkedHashMap<>(call);
                    params.remove("call");
                    out.add(params);
                }
            }
        }
        return out;
    }
}
