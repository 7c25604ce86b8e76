// Replacement for Fast Android Networking (not served here): a real HTTP GET on a background thread.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public final class AndroidNetworking {
    private AndroidNetworking() {
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    /** Cancels the running requests made with this tag (see ANRequest.cancel). */
    public static void cancel(Object tag) {
        ANRequest.cancel(tag);
    }
}
