// Stand-in for the Audience Network SDK (an ad service, not rebuilt here): the ad loads at once,
// and show() logs that it is displayed instead of opening a full-screen ad.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

/**
 * The context is ignored, and destroy only drops the listener, so isAdLoaded keeps its value.
 */
public class InterstitialAd implements Ad {

    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        loaded = true;
        if (listener != null) {
            listener.onAdLoaded(this);
        }
    }

    public void destroy() {
        listener = null;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        Log.i("InterstitialAd", "displayed " + placementId);
        if (listener != null) {
            listener.onInterstitialDisplayed(this);
        }
    }
}
