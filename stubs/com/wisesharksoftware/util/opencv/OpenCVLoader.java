package com.wisesharksoftware.util.opencv;

/** Stand-in for the OpenCV loader, whose native library is not to be had here: nothing loads. */
public class OpenCVLoader {
    public static boolean initDebug() {
        return false;
    }
}
