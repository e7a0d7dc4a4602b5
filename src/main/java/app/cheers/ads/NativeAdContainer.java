/*
 * A RelativeLayout that requests one native ad through MoPub and shows it as its only child.
 * loadAd sets loading and starts a request through the inner loader. The loader replaces any
 * earlier MoPubNative, registers Facebook, Google and static renderers, and sends gender and age
 * keywords taken from the session profile. On success the ad view replaces the container's
 * children, a privacy icon is wired up when the ad supplies a click URL, and the listener is
 * notified. On failure loading is cleared and the listener is told. Optional binders must be set
 * before loadAd to take effect.
 */
package app.cheers.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.cheers.R;
import app.cheers.data.UserSession;

import com.facebook.ads.MediaViewListener;
import com.mopub.common.UrlAction;
import com.mopub.common.UrlHandler;
import com.mopub.common.util.Drawables;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.GooglePlayServicesAdRenderer;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.ViewBinder;
import com.squareup.picasso.Picasso;

import java.util.EnumSet;
import java.util.Map;
import java.util.TreeMap;

public class NativeAdContainer extends RelativeLayout {
	/**
	 * Set true by loadAd and back to false in both load callbacks, including the failure reported
	 * when makeRequest throws.
	 */
	public Boolean loading = false;
	/**
	 * Set to this view in the constructor; ad views are added to and cleared from it.
	 */
	RelativeLayout container;
	View adView;
	/**
	 * The current request object; requestAd destroys any previous one before creating another, and
	 * destroy releases it.
	 */
	MoPubNative moPubNative = null;
	String adUnitId;
	NativeAdsListener listener;
	private Context context;
	/**
	 * Null until set, or until the first request builds the default, which is then kept for later
	 * requests.
	 */
	FacebookAdRenderer.FacebookViewBinder facebookBinder = null;
	/**
	 * When null, each request builds a fresh default binder for the Google renderer.
	 */
	ViewBinder admobBinder = null;

	public NativeAdContainer(Context context, String adUnitId) {
		super(context);
		this.context = context;
		this.container = this;
		this.adUnitId = adUnitId;
	}

	/**
	 * Removes the shown ad, releases the current MoPub request and drops the held context.
	 */
	public void destroy()
	{
		container.removeAllViews();
		if (moPubNative != null) {
			moPubNative.destroy();
		}
		adView = null;
		this.context = null;
	}

	/**
	 * Each call creates a new loader, but they all share this container's fields, including the
	 * single moPubNative.
	 */
	public void loadAd() {
		loading = true;
		new NativeAdLoader().requestAd(this.adUnitId);
	}

	public void setAdmobViewBinder(ViewBinder admobBinder) {
		this.admobBinder = admobBinder;
	}

	public void setFacebookViewBinder(FacebookAdRenderer.FacebookViewBinder facebookBinder) {
		this.facebookBinder = facebookBinder;
	}

	public void setOnNativeAdsLoadedListener(NativeAdsListener lis) {
		this.listener = lis;
	}

	public void setMediaViewListener (MediaViewListener mediaViewListener) {
	}

	/**
	 * Keeps no state of its own; it reads and writes the enclosing container's fields.
	 */
	class NativeAdLoader {
		public void requestAd(String adUnitId) {
			Log.d("debug-ads", "native ad - " + adUnitId);
			final MoPubNative.MoPubNativeNetworkListener moPubNativeNetworkListener = new MoPubNative.MoPubNativeNetworkListener() {
				@Override
				public void onNativeLoad(NativeAd nativeAd) {
					Log.d("debug-ads", "onNativeLoad");
					loading = false;
					// Clearing first keeps exactly one ad view in the container when a new ad
					// replaces an old one.
					container.removeAllViews();
					adView = nativeAd.createAdView(context, null);
					nativeAd.renderAdView(adView);
					// The view must be created, rendered and prepared before it is added to the
					// container.
					nativeAd.prepare(adView);
					container.addView(adView);
					String privacyClickUrl = null;
					String privacyIconImageUrl = null;
					// Only static ads expose privacy URLs; for other ad types both stay null and
					// the icon is left as the layout defines it.
					if (nativeAd.getBaseNativeAd() instanceof StaticNativeAd) {
						privacyClickUrl = ((StaticNativeAd)nativeAd.getBaseNativeAd()).getPrivacyInformationIconClickThroughUrl();
						privacyIconImageUrl = ((StaticNativeAd)nativeAd.getBaseNativeAd()).getPrivacyInformationIconImageUrl();
					}
					if (privacyClickUrl != null) {
						Log.d("debug-ads", "privacy is not null");
						ImageView privacyIcon = (ImageView) adView.findViewById(R.id.ad_privacy_view);
						// An icon image supplied by the ad is downloaded with Picasso; otherwise
						// MoPub's bundled privacy icon is drawn.
						if (privacyIconImageUrl != null) {
							Picasso.get().load(privacyIconImageUrl)
									.into(privacyIcon);
						} else {
							Drawable image = Drawables.NATIVE_PRIVACY_INFORMATION_ICON.createDrawable(context);
							privacyIcon.setImageDrawable(image);
						}
						privacyIcon.setVisibility(View.VISIBLE);
						// Copied to a final local so the click listener can capture it.
						final String clickUrl = privacyClickUrl;

						privacyIcon.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								UrlHandler urlHandler = new UrlHandler.Builder()
										.withSupportedUrlActions(
												UrlAction.IGNORE_ABOUT_SCHEME,
												UrlAction.OPEN_NATIVE_BROWSER,
												UrlAction.OPEN_IN_APP_BROWSER,
												UrlAction.HANDLE_SHARE_TWEET,
												UrlAction.FOLLOW_DEEP_LINK_WITH_FALLBACK,
												UrlAction.FOLLOW_DEEP_LINK)
										.build();
								urlHandler.handleUrl(context, clickUrl);
							}
						});
					} else {
						Log.d("debug-ads", "privacy is null");
					}
					if (listener != null) {
						listener.onAdLoaded();
					}
				}

				@Override
				public void onNativeFail(NativeErrorCode errorCode) {
					Log.d("debug-ads", "onNativeFail - " + errorCode);
					loading = false;
					if (listener != null) {
						listener.onAdFailed();
					}
				}
			};

			// Only one MoPubNative is kept at a time; a repeated load tears down the previous one
			// first.
			if (moPubNative != null) {
				moPubNative.destroy();
			}

			moPubNative = new MoPubNative(context, adUnitId, moPubNativeNetworkListener);
			final Map<String, Object> mapLocalExtras = new TreeMap<String, Object>();

			mapLocalExtras.put( "orientation_preference", 2);

			moPubNative.setLocalExtras(mapLocalExtras);

			// Stored in the field, so the Facebook default is built once and reused. The Google
			// default below is rebuilt on every request.
			if (facebookBinder == null) {
				facebookBinder = new FacebookAdRenderer.FacebookViewBinder.Builder(R.layout.native_ad_layout)
						.adChoicesRelativeLayoutId(R.id.ad_privacy_view)
						.adIconViewId(R.id.ad_image)
						.titleId(R.id.ad_title)
						.textId(R.id.ad_summary)
						.mediaViewId(R.id.ad_main_image)
						.advertiserNameId(R.id.ad_advertiser_name)
						.callToActionId(R.id.ad_call_to_action).build();
			}
			final ViewBinder binder = new ViewBinder.Builder(R.layout.native_ad_layout)
					.privacyInformationIconImageId(R.id.ad_privacy_view)
					.iconImageId(R.id.ad_icon_image).titleId(R.id.ad_title).textId(R.id.ad_summary)
					.mainImageId(R.id.ad_main_image).callToActionId(R.id.ad_call_to_action).build();
			final MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(binder);
			moPubNative.registerAdRenderer(new FacebookAdRenderer(facebookBinder));
			ViewBinder viewBinder = admobBinder == null ? new ViewBinder.Builder(R.layout.native_ad_layout)
					.titleId(R.id.ad_title).textId(R.id.ad_summary)
					.mainImageId(R.id.ad_main_image).callToActionId(R.id.ad_call_to_action).build() : admobBinder;
			moPubNative.registerAdRenderer(new GooglePlayServicesAdRenderer(viewBinder, listener));
			moPubNative.registerAdRenderer(moPubStaticNativeAdRenderer);
			EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
					RequestParameters.NativeAdAsset.TITLE,
					RequestParameters.NativeAdAsset.TEXT,
					RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
					RequestParameters.NativeAdAsset.MAIN_IMAGE,
					RequestParameters.NativeAdAsset.ICON_IMAGE,
					RequestParameters.NativeAdAsset.STAR_RATING);
			String keywords = "";
			// m_gender:m is sent when there is no profile, no gender, or any gender other than
			// "female".
			if (UserSession.getProfile() != null && UserSession.getProfile().getGender() != null && UserSession.getProfile().getGender().equals("female")) {
				keywords += "m_gender:f";
			} else {
				keywords += "m_gender:m";
			}
			// An age of 0 is left out. For example, a female profile aged 25 yields
			// "m_gender:f,m_age:25", and a profile aged 0 yields just "m_gender:f".
			if (UserSession.getProfile() != null && UserSession.getProfile().getAge() != 0) {
				keywords += ",m_age:" + UserSession.getProfile().getAge();
			}

			RequestParameters requestParameters = new RequestParameters.Builder()
					.desiredAssets(desiredAssets)
					.keywords(keywords)
					.build();
			// An exception from makeRequest is reported as a failure, and requestAd still returns
			// normally.
			try {
				moPubNative.makeRequest(requestParameters);
			} catch(Exception e) {
				moPubNativeNetworkListener.onNativeFail(NativeErrorCode.UNSPECIFIED);
			}
		}
	}

	/**
	 * Callbacks for the container's owner. onAdLoaded and onAdFailed are called from the load
	 * callbacks after loading has been cleared.
	 */
	public interface NativeAdsListener {
		public void onAdLoaded();
		public void onAdFailed();
		public void onAdVisibilityChanged(boolean visible);
	}
}
