/*
 * Wraps one interstitial for subclasses, which must call initFBInterstitial before
 * loadFBInterstitial, because loading uses the field without a null check. showFBInterstitial
 * shows the ad only once it has loaded and does nothing otherwise, and onDestroy releases it.
 */
package media.mixer.claptofindphone.adsplashexit.activity;

import android.app.Activity;

import com.facebook.ads.InterstitialAd;

import media.mixer.claptofindphone.R;

/** Holds one interstitial, loaded ahead, for a screen to show as the user leaves. */
public class BaseActivity extends Activity {

    private InterstitialAd fbInterstitial;

    protected void initFBInterstitial() {
        fbInterstitial = new InterstitialAd(this, getString(R.string.fb_inter));
    }

    protected void loadFBInterstitial() {
        fbInterstitial.loadAd();
    }

    protected void showFBInterstitial() {
        if (fbInterstitial != null && fbInterstitial.isAdLoaded()) {
            fbInterstitial.show();
        }
    }

    @Override
    protected void onDestroy() {
        if (fbInterstitial != null) {
            fbInterstitial.destroy();
        }
        super.onDestroy();
    }
}
