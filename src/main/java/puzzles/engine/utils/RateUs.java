/*
 * Shows a dialog with an image and two buttons. Watch casts the activity to UnityAdsActivity, so
 * the caller must be one, then shows the placement and calls onYes. Cancel calls onCancelNo.
 * Dismissing the dialog with back or an outside tap calls neither.
 */
package puzzles.engine.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageView;

import puzzles.engine.UnityAdsActivity;

public class RateUs {

    public interface OnUnlockHintDialog {
        void onYes();

        void onCancelNo();
    }

    /** Offers a hint for an ad: watch shows the placement as a rewarded ad, cancel shows none. */
    public static void showWatchToUnlockHintDialog(final Activity activity, final String placement, int imageRes,
                                                   final OnUnlockHintDialog listener) {
        ImageView image = new ImageView(activity);
        image.setImageResource(imageRes);
        new AlertDialog.Builder(activity)
                .setTitle("Watch an ad for a hint?")
                .setView(image)
                .setPositiveButton("Watch", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((UnityAdsActivity) activity).showAd(placement);
                        // onYes runs as soon as showAd returns, before the ad has finished. The
                        // ad's outcome arrives separately in the activity's finishUnityAds.
                        listener.onYes();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancelNo();
                    }
                })
                .show();
    }
}
