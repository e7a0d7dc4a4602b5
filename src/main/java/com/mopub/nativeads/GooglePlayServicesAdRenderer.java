package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Renders the AdMob app-install ads that AdMobNativeAdvanced maps onto StaticNativeAd, into the
 * app's native ad layout. The listener, when given, hears when an ad is rendered.
 */
public class GooglePlayServicesAdRenderer implements MoPubAdRenderer<StaticNativeAd> {
    public interface Listener {
        void onAdRendered(View view);
    }

    private final MoPubStaticNativeAdRenderer renderer;
    @Nullable private final Listener listener;

    public GooglePlayServicesAdRenderer(@NonNull ViewBinder viewBinder, @Nullable Listener listener) {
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
        if (listener != null) listener.onAdRendered(view);
    }

    @Override
    public boolean supports(@NonNull BaseNativeAd nativeAd) {
        return nativeAd instanceof AdMobNativeAdvanced.AdMobAppInstallAd;
    }
}
