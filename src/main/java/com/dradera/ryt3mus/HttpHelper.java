/*
 * Sends blocking OkHttp requests through one shared client. post sends a form built from a map,
 * and get sends headers only; both return a successful body as a string. request is the same call
 * as post. fetch hands back the raw response and leaves closing it to the caller.
 */
package com.dradera.ryt3mus;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking HTTP calls of the converters. The String forms return the body of a successful answer,
 * or null on any failure.
 */
class HttpHelper {
    /**
     * A single client lets all calls share its connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    static String request(String url, Map<String, String> body, Map<String, String> headers) {
        return post(url, body, headers);
    }

    static String post(String url, Map<String, String> body, Map<String, String> headers) {
        FormBody.Builder form = new FormBody.Builder();
        // A null value is sent as an empty field.
        for (Map.Entry<String, String> e : body.entrySet()) form.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
        return call(builder(url, headers).post(form.build()).build());
    }

    static String get(String url, Map<String, String> headers) {
        return call(builder(url, headers).build());
    }

    /**
     * Unlike the other methods, this one takes no headers and throws on network failure. The
     * returned Response is open and must be closed by the caller.
     */
    static Response fetch(String url) throws IOException {
        return client.newCall(new Request.Builder().url(url).build()).execute();
    }

    private static Request.Builder builder(String url, Map<String, String> headers) {
        Request.Builder b = new Request.Builder().url(url);
        // The form body sets its own content type.
        for (Map.Entry<String, String> e : headers.entrySet()) {
            // A Content-Type entry is dropped in any letter case. header replaces an earlier value
            // with the same name.
            if (!e.getKey().equalsIgnoreCase("Content-Type")) b.header(e.getKey(), e.getValue());
        }
        return b;
    }

    private static String call(Request request) {
        try (Response response = client.newCall(request).execute()) {
            // A non-2xx status returns null, the same as a network error. The try block closes the
            // response in every case.
            if (!response.isSuccessful() || response.body() == null) return null;
            return response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
