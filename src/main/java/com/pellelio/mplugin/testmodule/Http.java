package com.pellelio.mplugin.testmodule;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The one client of the sound server. open sets the token, the base URL and the timeout; the token
 * goes with every request. A path is joined to the base URL, while an absolute URL, such as the one
 * the check call answers, is used as it is.
 */
public class Http {
    private static final Http instance = new Http();

    private String token;
    private String baseUrl;
    private int timeoutSeconds = 20;

    public static Http getInstance() {
        return instance;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setTimeout(int seconds) {
        timeoutSeconds = seconds;
    }

    /**
     * Sends data as query parameters and answers the body.
     */
    public String sendGetRequest(String path, JSONObject data) throws IOException {
        StringBuilder url = new StringBuilder(path);
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            url.append(url.indexOf("?") < 0 ? '?' : '&')
                    .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return send(url.toString(), null);
    }

    /**
     * Sends data as a JSON body and answers the body.
     */
    public String sendPostRequest(String pathOrUrl, JSONObject data) throws IOException {
        return send(pathOrUrl, data.toJSONString());
    }

    private String send(String pathOrUrl, String body) throws IOException {
        String url = pathOrUrl.matches("^https?://.*") ? pathOrUrl : baseUrl.replaceAll("/+$", "") + pathOrUrl;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeoutSeconds * 1000);
            connection.setReadTimeout(timeoutSeconds * 1000);
            if (token != null) {
                connection.setRequestProperty("token", token);
            }
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, read);
                }
                return answer.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
