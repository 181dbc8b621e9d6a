package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt). authorize signs in at once with
 * a fresh access token and tells the listener; request does a real HTTPS GET of the Graph API path
 * on graph.facebook.com with the parameters and the access token, and returns the body.
 */
public class Facebook {

    private String accessToken;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public Facebook(String appId) {
    }

    public void authorize(Activity activity, String[] permissions, int activityCode,
            DialogListener listener) {
        accessToken = UUID.randomUUID().toString();
        listener.onComplete(new Bundle());
    }

    /**
     * Does nothing here. In the SDK it finishes a single sign-on that authorize started and then
     * calls the listener, which this stub's authorize has already called.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public String request(String graphPath) throws IOException {
        return request(graphPath, new Bundle());
    }

    public String request(String graphPath, Bundle parameters) throws IOException {
        StringBuilder url = new StringBuilder("https://graph.facebook.com").append(graphPath).append('?');
        for (String key : parameters.keySet()) {
            url.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(parameters.getString(key), "UTF-8")).append('&');
        }
        if (accessToken != null) {
            url.append("access_token=").append(URLEncoder.encode(accessToken, "UTF-8"));
        }
        try (InputStream in = new URL(url.toString()).openStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        }
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
