/*
 * Loads one AdMob unified native ad and copies its headline, body, call to action, icon URL and
 * first image URL into the StaticNativeAd fields. It then reports either success or no fill to the
 * CustomEventNative listener. For a click to reach the interstitial listener and close the dialog,
 * setDialog and setInterstitialListener must be called before the click arrives; either may stay
 * null. Image assets come back as URLs rather than downloaded drawables, which is what the URL
 * setters take.
 */
package com.mopub.nativeads;

import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.mopub.mobileads.CustomEventInterstitial;

import java.util.Map;

/**
 * The AdMob native ad that GooglePlayServicesNativeAsInterstitial shows as an interstitial.
 */
public class GooglePlayServicesNativeForNativeAsInterstitial {
    /**
     * Loaded with AdMob's AdLoader and mapped onto MoPub's StaticNativeAd; a click on it counts
     * as a click on the interstitial that shows it.
     */
    public static class GooglePlayServicesNativeAd extends StaticNativeAd {
        private final CustomEventNative.CustomEventNativeListener listener;
        /**
         * Passed to NativeAdOptions as the corner for the AdChoices icon.
         */
        private final int adChoicesPlacement;
        private Dialog dialog;
        private CustomEventInterstitial.CustomEventInterstitialListener interstitialListener;

        public GooglePlayServicesNativeAd(CustomEventNative.CustomEventNativeListener listener, int adChoicesPlacement) {
            this.listener = listener;
            this.adChoicesPlacement = adChoicesPlacement;
        }

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        public void setInterstitialListener(CustomEventInterstitial.CustomEventInterstitialListener interstitialListener) {
            this.interstitialListener = interstitialListener;
        }

        public void loadAd(Context context, String adUnitId, Map<String, Object> localExtras) {
            // Each call builds a new AdLoader, so each loadAd call requests a new ad with new
            // listeners.
            new AdLoader.Builder(context, adUnitId)
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                            setTitle(ad.getHeadline());
                            setText(ad.getBody());
                            setCallToAction(ad.getCallToAction());
                            // The icon is optional; without a URI, the icon URL stays unset.
                            if (ad.getIcon() != null && ad.getIcon().getUri() != null) setIconImageUrl(ad.getIcon().getUri().toString());
                            // Only the first image is used; if the ad has no images, or the first
                            // has no URI, the main image stays unset.
                            if (!ad.getImages().isEmpty() && ad.getImages().get(0).getUri() != null) {
                                setMainImageUrl(ad.getImages().get(0).getUri().toString());
                            }
                            // Reported after the fields are set, so the listener receives a
                            // filled-in ad.
                            listener.onNativeAdLoaded(GooglePlayServicesNativeAd.this);
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            // Any AdMob error code is reported as NETWORK_NO_FILL.
                            listener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL);
                        }

                        @Override
                        public void onAdClicked() {
                            // A click is counted on the native ad first, then on the interstitial,
                            // and then the dialog showing the ad is closed.
                            notifyAdClicked();
                            if (interstitialListener != null) interstitialListener.onInterstitialClicked();
                            if (dialog != null) dialog.dismiss();
                        }

                        @Override
                        public void onAdImpression() {
                            // Impressions are the ones AdMob reports.
                            notifyAdImpressed();
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .setAdChoicesPlacement(adChoicesPlacement)
                            .setReturnUrlsForImageAssets(true)
                            .build())
                    .build()
                    .loadAd(new AdRequest.Builder().build());
        }
    }
}
