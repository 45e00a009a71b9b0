// Stand-in for the PRDownloader library (not served by any registry).
package com.downloader;

import android.content.Context;

public class PRDownloader {

    public static void initialize(Context context) {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }
}
