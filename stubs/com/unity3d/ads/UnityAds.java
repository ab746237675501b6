package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the Unity Ads SDK, which no registry serves. It shows no ad: it logs the
 * placement and reports it as completed to the listener on the main thread.
 */
public class UnityAds {

    public enum UnityAdsShowCompletionState {
        SKIPPED, COMPLETED
    }

    public static void show(Activity activity, final String placementId, final IUnityAdsShowListener listener) {
        Log.i("UnityAds", "show " + placementId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Always COMPLETED; the SDK reports SKIPPED for skipped ads.
                listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
            }
        });
    }
}
