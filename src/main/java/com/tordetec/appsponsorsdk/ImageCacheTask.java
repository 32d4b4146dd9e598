package com.tordetec.appsponsorsdk;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.tordetec.appsponsorsdk.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads an image in the background and hands it, Base64 encoded, to a callback on the main
 * thread ("" when the download failed).
 */
public class ImageCacheTask extends AsyncTask<String, Void, String> {
    /**
     * Receives the downloaded image.
     */
    public interface ImageCacheTaskCallback {
        void onTaskDone(String strUrl, String strEncoded);
    }

    private final ImageCacheTaskCallback callback;
    private String url;

    public ImageCacheTask(ImageCacheTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... urls) {
        // Only the first URL is used, and it is kept for the callback.
        url = urls[0];
        try (InputStream in = new URL(url).openStream()) {
            // NO_WRAP keeps the text on one line, ready to go into a data URI.
            return Base64.encodeToString(IOUtils.toByteArray(in), Base64.NO_WRAP);
        } catch (IOException e) {
            Log.w("ImageCacheTask", "Could not cache image " + url + ": " + e.getMessage());
            // An empty string, not null, tells the callback that the download failed.
            return "";
        }
    }

    @Override
    protected void onPostExecute(String encoded) {
        // Runs on the main thread, where AsyncTask delivers its result.
        callback.onTaskDone(url, encoded);
    }
}
