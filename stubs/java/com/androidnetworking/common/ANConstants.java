// Replacement for Fast Android Networking (not served here): a real HTTP GET on a background thread.
package com.androidnetworking.common;

public final class ANConstants {
    /** The error detail of a request cancelled before its listener was called. */
    public static final String REQUEST_CANCELLED_ERROR = "requestCancelledError";

    private ANConstants() {
    }
}
