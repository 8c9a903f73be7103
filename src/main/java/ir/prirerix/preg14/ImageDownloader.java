/*
 * Reads the whole response body into memory before decoding it. download starts a thread that
 * calls fetch, which returns a bitmap or throws DownloadException; download turns that into a
 * posted onDownloaded or onError. Progress is posted once per buffer read, through the same
 * main-looper Handler. saveBitmap is static, shares no state with downloads, and runs on the
 * caller's thread.
 */
package ir.prirerix.preg14;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image over HTTP on a background thread and decodes it. The callback hears the
 * outcome on the main thread, because callers touch views and make Handlers there. saveBitmap
 * writes a bitmap to a file and reports before it returns.
 */
public class ImageDownloader {

    public static interface DownloadCallback {
        void onDownloaded(Bitmap bitmap);

        void onError(DownloadException exception);

        /** 0 to 100, only when download was asked to report progress. */
        void onProgress(int percent);
    }

    public static interface SaveCallback {
        void onSaved();

        void onError(DownloadException exception);
    }

    /** The code is the HTTP status of a failed download, or -1 when no status applies. */
    public static class DownloadException extends Exception {
        private final int code;

        public DownloadException(int code, String message) {
            super(message);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Shared by every download started from this instance.
     */
    private final DownloadCallback callback;
    /**
     * Bound to the main looper explicitly, so the instance may be built on any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageDownloader(DownloadCallback callback) {
        this.callback = callback;
    }

    /**
     * Each call starts its own thread. Calls on one instance run in parallel and report to the
     * same callback in no fixed order.
     */
    public void download(final String url, final boolean reportProgress) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = fetch(url, reportProgress);
                    // All of this run's progress posts are queued earlier on the same Handler, so
                    // this final report arrives after them.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDownloaded(bitmap);
                        }
                    });
                } catch (final DownloadException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    private Bitmap fetch(String url, boolean reportProgress) throws DownloadException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Opens the connection and sends the request. Any status but 200, including other 2xx
            // codes, fails with that status as the code.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new DownloadException(status, "Download of " + url + " failed with HTTP " + status);
            }
            // -1 when the server sends no length, in which case the guard below skips progress.
            int length = connection.getContentLength();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
                if (reportProgress && length > 0) {
                    // The 100L keeps the product in long range; in int, 100 times the size
                    // overflows above about 21 MB. For example, 4096 of 8192 bytes gives 50.
                    final int percent = (int) (100L * bytes.size() / length);
                    // percent is a fresh final value on each read, so each post carries its own
                    // number.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProgress(percent);
                        }
                    });
                }
            }
            in.close();
            // decodeByteArray returns null for data it cannot decode, which is reported with code
            // -1.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
            if (bitmap == null) {
                throw new DownloadException(-1, url + " is not an image");
            }
            return bitmap;
        } catch (IOException e) {
            // The message is e.toString(), so it includes the exception's class name.
            throw new DownloadException(-1, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including the DownloadExceptions thrown above.
                connection.disconnect();
            }
        }
    }

    /**
     * Writes the bitmap in the given format, creating the file's folder. An existing file is
     * replaced only when overwrite is true.
     */
    public static void saveBitmap(File file, Bitmap bitmap, SaveCallback callback, Bitmap.CompressFormat format, boolean overwrite) {
        // With overwrite false, an existing file is left untouched and reported with code -1.
        if (file.exists() && !overwrite) {
            callback.onError(new DownloadException(-1, file + " already exists"));
            return;
        }
        // The result of mkdirs is not checked. If the folder still does not exist, the
        // FileOutputStream constructor throws, and that error is reported below.
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            // compress returns false when encoding fails. Quality 100 is the highest setting; PNG
            // ignores it.
            boolean written = bitmap.compress(format, 100, out);
            out.close();
            if (!written) {
                callback.onError(new DownloadException(-1, "Could not encode " + file));
                return;
            }
        } catch (IOException e) {
            callback.onError(new DownloadException(-1, e.toString()));
            return;
        }
        // Reached only after the stream closed and encoding succeeded, so exactly one callback
        // runs per call.
        callback.onSaved();
    }
}
