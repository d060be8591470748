/*
 * Downloads a file from a URL into the app's internal files directory on a background AsyncTask
 * and reports the outcome through a DownloadCallback. The caller gets the destination path at
 * once, before the download has run. A file already present at that path is reused instead of
 * being downloaded again. The callbacks are invoked from doInBackground, so they run on the
 * background thread, not the UI thread.
 */
package se.melterel.goloyalcore.goplay.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FontLoader {
    private static final String TAG = FontLoader.class.getSimpleName();

    public String download(Context context, String url, DownloadCallback callback) {
        String name = url.substring(url.lastIndexOf("/"));
        String path = context.getFilesDir() + name;

        // execute returns immediately, so the file may not exist yet when the path is returned;
        // callers must wait for onSuccess before reading it.
        new DownloadTask(callback).execute(url, path);

        return path;
    }

    class DownloadTask extends AsyncTask<String, Integer, Integer> {
        DownloadCallback callback;

        public DownloadTask(DownloadCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(String... params) {
            String url = params[0];
            String path = params[1];

            File file = new File(path);

            // Any existing file with this name counts as already downloaded, and no request is
            // made.
            if (file.exists()) {
                callback.onSuccess(path);

                return 1;
            }

            OutputStream output = null;
            InputStream input = null;
            HttpURLConnection connection = null;

            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.connect();

                // Any status other than 200, including redirects, is reported as an error and
                // nothing is written.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    callback.onError(url, "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());

                    return 0;
                }

                input = connection.getInputStream();

                file.createNewFile();

                // append=false truncates whatever createNewFile left, so the file holds only this
                // download.
                output = new FileOutputStream(file, false);

                byte[] buffer = new byte[4096];

                int count;

                while ((count = input.read(buffer)) != -1) {
                    // Cancellation is checked once per 4096-byte chunk, so a cancel takes effect
                    // at the next read.
                    if (isCancelled()) {
                        input.close();
                        callback.onError(url, "Download cancelled.");
                        return 0;
                    }

                    output.write(buffer, 0, count);
                }
            } catch (Exception e) {
                // The partial file is removed, so the exists() check above will not mistake it for
                // a completed download on a later call.
                file.delete();
                callback.onError(url, "Request failed with exception: " + e.toString());

                return 0;
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }

                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Reported only after the file has been closed
            callback.onSuccess(path);

            return 1;
        }
    }

    public interface DownloadCallback {
        void onSuccess(String path);

        void onError(String url, String message);
    }
}
