// Replacement for Fast Android Networking (not served here): a real HTTP GET on a background thread.
package com.androidnetworking.common;

public enum Priority {
    LOW, MEDIUM, HIGH, IMMEDIATE
}
