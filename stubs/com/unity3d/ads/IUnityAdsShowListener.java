package com.unity3d.ads;

/** Stand-in for the Unity Ads SDK's show listener (see UnityAds). */
public interface IUnityAdsShowListener {
    /**
     * Unlike the SDK's listener, this one lacks the failure, start and click callbacks.
     */
    void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state);
}
