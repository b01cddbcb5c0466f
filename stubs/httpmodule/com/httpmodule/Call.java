// Stand-in for the outside HTTP client library that the SDK imports (com.httpmodule): one GET request run on a background thread.
package com.httpmodule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Call {
    private static final int TIMEOUT_MS = 10000;

    private final String url;

    public Call(String url) {
        this.url = url;
    }

    public void enqueue(final Callback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                FenneraResponse response;
                try {
                    response = execute();
                } catch (IOException e) {
                    callback.onFailure(Call.this, e);
                    return;
                }
                callback.onResponse(Call.this, response);
            }
        }, "httpmodule-call");
        thread.start();
    }

    private FenneraResponse execute() throws IOException {
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
        } catch (IllegalArgumentException | ClassCastException e) {
            throw new IOException("Bad url: " + url, e);
        }
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            String message = connection.getResponseMessage();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : readAll(in);
            return new FenneraResponse(code, message == null ? "" : message, body);
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
