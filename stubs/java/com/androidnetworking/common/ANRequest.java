// Replacement for Fast Android Networking (not served here): a real HTTP GET on a background thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class ANRequest {
    /** Requests whose listener has not been called yet. */
    private static final List<ANRequest> running = new ArrayList<>();
    private final String url;
    private final Object tag;
    private JSONObjectRequestListener listener;

    ANRequest(String url, Object tag) {
        this.url = url;
        this.tag = tag;
    }

    /**
     * Cancels the running requests made with this tag: each listener gets onError at once, with
     * the detail ANConstants.REQUEST_CANCELLED_ERROR, and never hears of its fetch.
     */
    public static void cancel(Object tag) {
        List<ANRequest> matching = new ArrayList<>();
        synchronized (running) {
            for (ANRequest request : running) if (request.tag == tag) matching.add(request);
        }
        for (ANRequest request : matching) request.deliver(null, new ANError(ANConstants.REQUEST_CANCELLED_ERROR));
    }

    /** Calls the listener unless it has been called already. */
    private void deliver(JSONObject response, ANError error) {
        synchronized (running) {
            if (!running.remove(this)) return;
        }
        if (error == null) listener.onResponse(response);
        else listener.onError(error);
    }

    /**
     * Fetches the address and parses the body as a JSON object; the listener is called on the main
     * thread, with onError for an unreachable host, a status other than 2xx or a body that isn't
     * JSON.
     */
    public void getAsJSONObject(JSONObjectRequestListener listener) {
        this.listener = listener;
        synchronized (running) {
            running.add(this);
        }
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                JSONObject response = new JSONObject(fetch());
                main.post(() -> deliver(response, null));
            } catch (Exception e) {
                main.post(() -> deliver(null, new ANError(e)));
            }
        }).start();
    }

    private String fetch() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            int code = connection.getResponseCode();
            if (code / 100 != 2) throw new IOException("HTTP " + code + " for " + url);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    public static class GetRequestBuilder {
        private final String url;
        private Object tag;

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        public GetRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public GetRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, tag);
        }
    }
}
