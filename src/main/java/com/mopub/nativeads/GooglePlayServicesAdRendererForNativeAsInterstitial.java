/*
 * Wraps a MoPubStaticNativeAdRenderer built from the given ViewBinder and passes view creation and
 * rendering straight to it. Unlike GooglePlayServicesAdRenderer, it implements no interface and
 * has no listener or supports check.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Renders GooglePlayServicesNativeAsInterstitial's ad into the interstitial layout through MoPub's
 * static renderer.
 */
public class GooglePlayServicesAdRendererForNativeAsInterstitial {
    private final MoPubStaticNativeAdRenderer renderer;

    public GooglePlayServicesAdRendererForNativeAsInterstitial(ViewBinder binder) {
        renderer = new MoPubStaticNativeAdRenderer(binder);
    }

    public View createAdView(Context context, ViewGroup parent) {
        return renderer.createAdView(context, parent);
    }

    public void renderAdView(View view, StaticNativeAd ad) {
        renderer.renderAdView(view, ad);
    }
}
