/*
 * Builds paths for picture files under the app's external pictures folder and copies a file into
 * an open stream. File names come from the current time down to the millisecond.
 */
package puzzles.engine.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /** The app's folder of that name among its pictures; made when missing. */
    public static String getFolderPath(Context context, String folderName) {
        File folder = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), folderName);
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public static String getFullFileName(Context context, String folderName, String extension) {
        // Joins the folder, the timestamp name and the extension, so extension jpg gives
        // folder/name.jpg; pass the extension without its dot.
        return getFolderPath(context, folderName) + File.separator + getDateFileName() + "." + extension;
    }

    public static String getDateFileName() {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    public static void copy(File source, OutputStream out) throws IOException {
        Files.copy(source.toPath(), out);
    }
}
