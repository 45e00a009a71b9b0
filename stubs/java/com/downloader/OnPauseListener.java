// Stand-in for the PRDownloader library (not served by any registry).
package com.downloader;

public interface OnPauseListener {
    void onPause();
}
