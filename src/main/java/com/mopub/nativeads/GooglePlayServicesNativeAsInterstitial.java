/*
 * Shows an AdMob native ad as a full-screen MoPub interstitial. loadInterstitial initializes
 * MobileAds once per process, reads the ad unit and close-button sizes from the server extras, and
 * starts a load on a native-ad helper whose callbacks go to the inner NativeAdListener. On success
 * that listener renders the ad into adView over a blurred copy of the main image and reports the
 * interstitial as loaded. showInterstitial then puts adView in a non-cancelable full-screen Dialog
 * whose close button dismisses it, so it needs context, adView and nativeAd set by a completed
 * load.
 */
package com.mopub.nativeads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class GooglePlayServicesNativeAsInterstitial extends CustomEventInterstitial {

    private Context context;
    private Dialog dialog;
    private GooglePlayServicesNativeForNativeAsInterstitial.GooglePlayServicesNativeAd nativeAd;
    private CustomEventInterstitialListener interstitialListener;
    private View adView;
    /**
     * Close button margin and size in dp; server extras can override them, and an absent key keeps
     * the value from an earlier load.
     */
    private int closeMargin = 16;
    private int closeSize = 28;
    /**
     * Static, so MobileAds is initialized by the first instance to load in the process; getAndSet
     * lets only one caller see false.
     */
    private static AtomicBoolean mobileAdsInitialized = new AtomicBoolean(false);
    private NativeAdListener nativeListener;

    /**
     * Scales dp by the display density: at density 2.0 a 28 dp close size gives 56.0, which the
     * caller casts to 56 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * metrics.density;
        return px;
    }

    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitialListener customEventInterstitialListener, Map<String, Object> map, Map<String, String> map1) {
        String TAG = "AdMobNativeAsInterstiti";
        Log.d(TAG, "loadInterstitial");
        this.context = context;
        boolean value = mobileAdsInitialized.getAndSet(true);

        if (!value) {
            Log.i(TAG, "Adapter version - 0.1.0");
            // Uses the appid extra when it is present and non-empty, otherwise initializes without
            // an app ID.
            if (map1.containsKey("appid")
                    && !TextUtils.isEmpty(map1.get("appid"))) {
                MobileAds.initialize(context, map1.get("appid"));
            } else {
                MobileAds.initialize(context);
            }
        }

        interstitialListener = customEventInterstitialListener;
        // The listener and native-ad helper are created only when null, so later loads of this
        // instance reuse them.
        if (nativeListener == null) {
            nativeListener = new NativeAdListener();
        }
        String adUnitId = map1.get("adunit");
        // A missing or empty adunit extra fails the load right away, before any close-size parsing
        // or ad request.
        if (TextUtils.isEmpty(adUnitId)) {
            interstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
            return;
        }
        if (nativeAd == null) {
            nativeAd = new GooglePlayServicesNativeForNativeAsInterstitial.GooglePlayServicesNativeAd(nativeListener, 3);
        }

        // Integer.parseInt throws NumberFormatException on a non-numeric value, which escapes
        // before the load starts.
        if (map1.containsKey("close_size")) {//close button size
            closeSize = Integer.parseInt(map1.get("close_size"));
        }
        if (map1.containsKey("close_margin")) {//close button margin
            closeMargin = Integer.parseInt(map1.get("close_margin"));
        }

        // The outcome arrives later through nativeListener, not as a return value.
        nativeAd.loadAd(context, adUnitId, map);

    }

    @Override
    protected void onInvalidate() {
        Log.d("AdMobNativeAsInterstiti", "onInvalidate");
        // Only the helper's event listener is cleared; the dialog, adView and interstitialListener
        // are kept.
        if (nativeAd != null) {
            nativeAd.setNativeEventListener(null);
        }
    }

    @Override
    protected void showInterstitial() {
        String TAG = "AdMobNativeAsInterstiti";
        Log.d(TAG, "showInterstitial");
        // Shown is reported before the dialog is built or displayed.
        interstitialListener.onInterstitialShown();
        dialog = new Dialog(this.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the back button and outside taps do not close it; the close view is
        // the way out.
        dialog.setCancelable(false);
        dialog.setContentView(adView);
        // Fires on every dismissal, including the close-button click wired below.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(interstitialListener != null){
                    interstitialListener.onInterstitialDismissed();
                }
            }
        });
        nativeAd.setDialog(dialog);
        nativeAd.setInterstitialListener(interstitialListener);
        // The close view is looked up in adView's layout, so that layout must hold close_view
        // inside a RelativeLayout for the casts below to succeed.
        TextView close_view = (TextView) dialog.findViewById(R.id.close_view);
        ViewGroup.LayoutParams params = close_view.getLayoutParams();

        int closeSizePx = (int) convertDpToPixel(closeSize, context);
        int closeMarginPx = (int) convertDpToPixel(closeMargin, context);

        // Makes the close button square and, on the next line, gives it equal left, top and right
        // margins with none at the bottom, all in px from the dp fields.
        params.width = closeSizePx;
        params.height = closeSizePx;
        ((ViewGroup.MarginLayoutParams) params).setMargins(closeMarginPx, closeMarginPx, closeMarginPx, 0);
        close_view.setLayoutParams(params);

        // rp is the same params object just set, so the rule added to it still applies at the
        // coming layout.
        ViewGroup.LayoutParams rp = close_view.getLayoutParams();
        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams)rp;
        //要设置居右
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        close_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private class NativeAdListener implements CustomEventNative.CustomEventNativeListener {
        public NativeAdListener() {
        }

        public void onNativeAdLoaded(BaseNativeAd baseNativeAd) {
            String TAG = "AdMobNativeAsInterstiti";
            Log.d(TAG, "onNativeAdLoaded");

            ViewBinder binder = new ViewBinder.Builder(R.layout.interstitial_native)
                    .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                    .iconImageId(R.id.native_ad_icon)
                    .titleId(R.id.native_title)
                    .textId(R.id.native_text)
                    .mainImageId(R.id.native_main_image)
                    .callToActionId(R.id.native_cta)
                    .build();
            GooglePlayServicesAdRendererForNativeAsInterstitial googlePlayServicesAdRendererForNativeAsInterstitial = new GooglePlayServicesAdRendererForNativeAsInterstitial(binder);
            // adView is created without a parent and filled by the renderer from the nativeAd
            // field.
            adView = googlePlayServicesAdRendererForNativeAsInterstitial.createAdView(context, null);
            googlePlayServicesAdRendererForNativeAsInterstitial.renderAdView(adView, nativeAd);

            // The background image is made slightly transparent (alpha 0.9), then Picasso loads
            // the main image into it, fitted to the view's measured size and blurred.
            ImageView imageView = ((ImageView)adView.findViewById(R.id.native_background_image));
            imageView.setAlpha(0.9f);

            RequestCreator create = Picasso.get()
                    .load(nativeAd.getMainImageUrl());
            create.fit();
            create.transform(new BlurTransformation(context, 5, 5));
            create.into((ImageView) adView.findViewById(R.id.native_background_image));
            // Loaded is reported once the ad view is rendered, so a show from the callback has it.
            if(interstitialListener != null){
                interstitialListener.onInterstitialLoaded();
            }
        }

        public void onNativeAdFailed(NativeErrorCode nativeErrorCode) {
            String TAG = "AdMobNativeAsInterstiti";
            Log.d(TAG, "onNativeAdFailed");
            if(interstitialListener != null){
                // Every native error code is reported to MoPub as NETWORK_NO_FILL.
                interstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
            }
        }
    }
}
