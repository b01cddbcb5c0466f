/*
 * Builds GET calls for the ad server on one shared OkHttp client, adding form-encoded parameters
 * to the URL's query. The caller runs or enqueues the returned call.
 */
package com.fennera.manager;

import android.content.Context;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Makes the SDK's ad server requests.
 */
public class FenneraHttpService {
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * A GET of url with params, when given, added to its query.
     */
    public static Call get(Context context, String url, Map<String, String> params) {
        StringBuilder query = new StringBuilder(url);
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // A '?' starts the query unless the URL already has one, so "a/x" with k=v gives
                // "a/x?k=v". Later pairs join with '&'.
                query.append(query.indexOf("?") < 0 ? '?' : '&').append(encode(param.getKey())).append('=').append(encode(param.getValue()));
            }
        }
        return client.newCall(new Request.Builder().url(query.toString()).build());
    }

    private static String encode(String value) {
        try {
            // A null key or value is sent as an empty string.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
