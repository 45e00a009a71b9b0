// Stand-in for the PRDownloader library (not served by any registry).
package com.downloader;

public class Error {

    private final String reason;

    public Error(String reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        return reason;
    }
}
