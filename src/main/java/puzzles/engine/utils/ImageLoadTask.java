package puzzles.engine.utils;

/** How an image load reports back to the screen that started it. */
public class ImageLoadTask {

    /**
     * ImageLoader calls onStartLoad first, then exactly one of the other two.
     */
    public interface OnCompleteListener {
        void onStartLoad();

        void onBitmapReady(String puzzleFilePath);

        void onBitmapLoadError(String message, boolean byPreloading, String error);
    }
}
