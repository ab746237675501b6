package puzzles.engine.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

public class PermissionUtils {

    /** Runs the action at once when every permission is granted, else asks for the missing ones. */
    public static void askPermission(Activity activity, String[] permissions, int requestCode, Runnable action) {
        // The first missing permission requests the whole array, granted ones included.
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(permissions, requestCode);
                return;
            }
        }
        // Runs here only when all are granted; otherwise the caller's result handler decides.
        action.run();
    }

    /** Does nothing unless the result answers this request; then runs granted or denied. */
    public static void onRequestPermissionsResult(boolean isThisRequest, int[] grantResults, Runnable granted, Runnable denied) {
        if (!isThisRequest) {
            return;
        }
        // An empty result, as after a cancelled request, counts as denied.
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            allGranted &= result == PackageManager.PERMISSION_GRANTED;
        }
        Runnable action = allGranted ? granted : denied;
        // Either runnable may be null.
        if (action != null) {
            action.run();
        }
    }
}
