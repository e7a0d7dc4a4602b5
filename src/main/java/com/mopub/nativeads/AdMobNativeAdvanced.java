/*
 * Adapts an AdMob app-install native ad to MoPub's native custom event flow. loadNativeAd checks
 * the server extras for an adUnitId. If one is present, it builds an AdMobAppInstallAd and calls
 * requestAd; otherwise it reports a configuration error. requestAd starts an AdLoader whose
 * callbacks copy the ad's headline, body, icon URI and call to action into the StaticNativeAd
 * fields, then report back through the stored MoPub listener, with failures and openings mapped to
 * MoPub failure and click events.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;

import java.util.Map;

public class AdMobNativeAdvanced extends CustomEventNative {

    /**
     * Each instance serves one request: the constructor stores what requestAd needs, and the
     * loader callbacks fill this object's fields and hand it to the listener.
     */
    static class AdMobAppInstallAd extends StaticNativeAd{
        private final Context appContext;
        CustomEventNativeListener listener;
        String adUnitId;

        AdMobAppInstallAd(Context context, CustomEventNativeListener listener, String adUnitId) {
            // Keeps the application context instead of the caller's, so the pending load does not
            // hold on to an Activity.
            this.appContext = context.getApplicationContext();
            this.listener = listener;
            this.adUnitId = adUnitId;
        }


        void requestAd(){
            setImpressionMinTimeViewed(0);

            // The native ad options ask AdMob to return image URLs instead of loaded images, which
            // is why the icon is read as a URI.
            AdLoader adLoader = new AdLoader.Builder(appContext, adUnitId)
                    .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                        @Override
                        public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
                            Log.d("1021", "ads get app installed ad");
                            // Stores the AdMob object in the extras under this key so code reading
                            // the extras can reach it after the load.
                            addExtra("NativeAppInstallAd", nativeAppInstallAd);
                            setTitle(nativeAppInstallAd.getHeadline().toString());
                            setText(nativeAppInstallAd.getBody().toString());
                            String icon = "";
                            // If getIcon or getUri throws, for example on a missing icon, the
                            // exception is swallowed and the icon URL stays empty.
                            try {
                                icon = nativeAppInstallAd.getIcon().getUri().toString();
                                Log.d("1021", icon);
                            }catch (Exception e){}
                            setIconImageUrl(icon);
                            setCallToAction(nativeAppInstallAd.getCallToAction().toString());

                            // Loaded is reported first, and the impression follows at once,
                            // matching the zero minimum view time set at the start of requestAd.
                            listener.onNativeAdLoaded(AdMobAppInstallAd.this);
                            AdMobAppInstallAd.this.notifyAdImpressed();
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int i) {
                            Log.d("1021", "ads failed " + i);
                            // Every AdMob error code is only logged here and becomes UNSPECIFIED.
                            AdMobAppInstallAd.this.listener.onNativeAdFailed(NativeErrorCode.UNSPECIFIED);
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                            Log.d("1021", "ads onAdOpened");
                            // An opened ad is counted as a click.
                            AdMobAppInstallAd.this.notifyAdClicked();
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .setReturnUrlsForImageAssets(true)
                            .build())
                    .build();

            adLoader.loadAd(new AdRequest.Builder().build());
        }
    }


    @Override
    protected void loadNativeAd(Context context,
                     CustomEventNativeListener customEventNativeListener,
                     Map<String, Object> localExtras,
                     Map<String, String> serverExtras) {
        if (hasAdUnitId(serverExtras)) {
            String adUnitId = serverExtras.get("adUnitId");
            new AdMobAppInstallAd(context, customEventNativeListener, adUnitId).requestAd();
        } else {
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
        }
    }

    /**
     * False when the key is missing (get returns null) or maps to an empty string.
     */
    private boolean hasAdUnitId(Map<String, String> serverExtras) {
        String adUnitId = serverExtras.get("adUnitId");
        return adUnitId != null && adUnitId.length() > 0;
    }
}
