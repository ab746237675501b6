package com.wisesharksoftware.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Replacement for the maker's asset helper: copies an asset stream as it is, then closes it. */
public class AssetsUtils {
    public static void copyFileSecurity(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
    }
}
