package puzzles.engine.utils;

import android.util.Log;

/** Reports a caught exception under the tag of the place that caught it. */
public class ExceptionHandler {

    /**
     * Only logs at error level; nothing is rethrown.
     */
    public ExceptionHandler(Throwable e, String tag) {
        Log.e(tag, "Caught exception", e);
    }
}
