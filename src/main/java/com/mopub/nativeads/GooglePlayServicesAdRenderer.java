package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.cheers.ads.NativeAdContainer;

/**
 * Renders the AdMob app-install ads that AdMobNativeAdvanced maps onto StaticNativeAd, into the
 * app's native ad layout. The listener, when given, hears that an ad became visible.
 */
public class GooglePlayServicesAdRenderer implements MoPubAdRenderer<StaticNativeAd> {
    private final MoPubStaticNativeAdRenderer renderer;
    @Nullable private final NativeAdContainer.NativeAdsListener listener;

    public GooglePlayServicesAdRenderer(@NonNull ViewBinder viewBinder, @Nullable NativeAdContainer.NativeAdsListener listener) {
        this.renderer = new MoPubStaticNativeAdRenderer(viewBinder);
        this.listener = listener;
    }

    @NonNull
    @Override
    public View createAdView(@NonNull Context context, @Nullable ViewGroup parent) {
        return renderer.createAdView(context, parent);
    }

    @Override
    public void renderAdView(@NonNull View view, @NonNull StaticNativeAd ad) {
        renderer.renderAdView(view, ad);
        if (listener != null) listener.onAdVisibilityChanged(true);
    }

    @Override
    public boolean supports(@NonNull BaseNativeAd nativeAd) {
        return nativeAd instanceof AdMobNativeAdvanced.AdMobAppInstallAd;
    }
}
