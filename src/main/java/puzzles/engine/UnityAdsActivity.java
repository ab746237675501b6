package puzzles.engine;

import android.app.Activity;
import android.content.Context;

import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import best.kids.puzzles.R;
import puzzles.engine.utils.MarketingHelper;
import puzzles.engine.utils.Settings;

/** Base of the app's screens: the ad rules, shown placements and their results. */
public class UnityAdsActivity extends Activity {

    /**
     * Ads are hidden if the build turns them off, or for a full-package build, a trial period, or
     * a purchased remove_ads item.
     */
    public static boolean isAdsHidden(Context context) {
        // The build flag outranks every other rule.
        if (!context.getResources().getBoolean(R.bool.show_ads)) {
            return true;
        }
        // "full" anywhere in the package name is enough.
        return context.getPackageName().contains("full")
                || MarketingHelper.isTrialPeriod(context)
                || isItemPurchased(context, GalleryActivity.REMOVE_ADS_PUCHASE_ID);
    }

    /** Only the billing code (MyApplication) records a product as owned. */
    public static boolean isItemPurchased(Context context, String productId) {
        // Defaults to false: a product with nothing recorded counts as not owned.
        return Settings.getBoolean(context, "purchased_" + productId, false);
    }

    public void displayInterstitialAd(String placement) {
        if (!isAdsHidden(this)) {
            showAd(placement);
        }
    }

    /** Shows the placement whatever the ad rules say; its result reaches finishUnityAds. */
    public void showAd(String placement) {
        UnityAds.show(this, placement, new IUnityAdsShowListener() {
            @Override
            public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                // Every completion state is passed on, a skipped ad included; the subclass checks
                // it.
                finishUnityAds(placementId, state);
            }
        });
    }

    /**
     * Does nothing here; subclasses override it to act on a result.
     */
    protected void finishUnityAds(String placement, UnityAds.UnityAdsShowCompletionState state) {
    }

    public void unlockLevelByPacementId(String code) {
        if (code != null) {
            // A null code does nothing; unlock flags are only ever set to true.
            Settings.setBoolean(this, "unlocked_" + code, true);
        }
    }
}
