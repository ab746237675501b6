/*
 * Imports a picked image into a folder in a fixed order of calls. load calls onStartLoad at once
 * on the caller's thread. A new thread then copies the Uri's content to folderPath under a name
 * from Utils.getDateFileName. The result is posted to the main thread, as onBitmapReady with the
 * new path or onBitmapLoadError after a failed copy.
 */
package puzzles.engine.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/** Copies a picked image into a folder off the main thread and reports the new file. */
public class ImageLoader {

    private final String folderPath;

    public ImageLoader(String folderPath) {
        this.folderPath = folderPath;
    }

    public void load(final Context context, final Uri uri, final ImageLoadTask.OnCompleteListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Runs before the worker starts, so the listener sees the start before any result.
        listener.onStartLoad();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String path = folderPath + File.separator + Utils.getDateFileName();
                try {
                    InputStream in = context.getContentResolver().openInputStream(uri);
                    if (in == null) {
                        throw new IOException("Cannot open " + uri);
                    }
                    try {
                        // Files.copy throws FileAlreadyExistsException, which is an IOException,
                        // when the target exists.
                        Files.copy(in, new File(path).toPath());
                    } finally {
                        // The stream is closed whether the copy succeeds or fails.
                        in.close();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onBitmapReady(path);
                        }
                    });
                } catch (final IOException e) {
                    // Removes whatever the failed copy left at the path.
                    new File(path).delete();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Always reports byPreloading as false, with the exception text as the
                            // error.
                            listener.onBitmapLoadError("Cannot load the picture", false, e.toString());
                        }
                    });
                }
            }
        }).start();
    }
}
