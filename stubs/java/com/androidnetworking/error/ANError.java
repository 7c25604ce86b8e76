// Replacement for Fast Android Networking (not served here): a real HTTP GET on a background thread.
package com.androidnetworking.error;

public class ANError extends Exception {
    private String errorDetail;

    public ANError(Throwable cause) {
        super(cause);
    }

    public ANError(String errorDetail) {
        super(errorDetail);
        this.errorDetail = errorDetail;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
