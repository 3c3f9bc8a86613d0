/*
 * A vertical, horizontally centred container that shows an AdMob adaptive banner and falls back to
 * a StartApp banner when AdMob fails to load. Each banner view is added hidden, and the one that
 * loads is made visible while the other is hidden. Loading starts only if the pro version is not
 * purchased and the ad config enables banners; this is checked on construction and again in
 * setShowAds. The showAds and destroyed flags gate every load, and adFailed allows one more AdMob
 * attempt after the fallback also fails.
 */
package com.renberen.firebase.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;

import app.config.AppHelper;

public class BannerAds extends LinearLayout {

	public Banner startAppBanner;
	public AdView adView;
	public boolean showAds = true;
	public boolean destroyed;
	/**
	 * Set on the first fallback failure and never reset, so the AdMob and fallback cycle stops
	 * after one extra AdMob request.
	 */
	public boolean adFailed;

	public BannerAds(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		if (!AppHelper.isProVersionPurchased(context) && AppHelper.loadAdConfig(context).isBannerEnabled()) loadAdMobBanner();
	}

	/**
	 * @return adaptive banner size for the full screen width.
	 */
	private AdSize getAdSize() {
		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density = outMetrics.density;

		float adWidthPixels = outMetrics.widthPixels;

		// Converts the screen width from pixels to dp. Example: 1080 px at density 2.625 gives
		// 411.43, which truncates to 411.
		int adWidth = (int) (adWidthPixels / density);

		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getContext(), adWidth);
	}

	public final void loadAdMobBanner() {
		if (!showAds || destroyed) return;

		// The AdView and its listener are created once. Later calls reuse them and only send a new
		// request.
		if (adView == null) {
			adView = new AdView(getContext());
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView.setAdSize(getAdSize());
			addView(adView);

			adView.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					// Reload the banner.
					BannerAds.this.loadAdMobBanner();
				}

				@Override
				public void onAdFailedToLoad(@NonNull LoadAdError error) {
					// Code to be executed when an ad request fails.
					loadStartAppBanner();
				}

				@Override
				public void onAdLoaded() {
					// Code to be executed when an ad is loaded.
					if (destroyed) return;

					// The banner is shown only if ads are still wanted when the load completes.
					if (showAds) adView.setVisibility(View.VISIBLE);
					if (startAppBanner != null) startAppBanner.setVisibility(View.GONE);
				}
			});
		}
		// Stays hidden until a load succeeds; onAdLoaded shows it and hides the fallback.
		adView.setVisibility(View.GONE);

		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	public final void loadStartAppBanner() {
		if (!showAds || destroyed) return;

		// The old fallback view is removed so that repeated failures don't stack banners in the
		// layout.
		if (startAppBanner != null) removeView(startAppBanner);

		startAppBanner = new Banner(getContext(), new BannerListener() {
			@Override
			public void onReceiveAd(View banner) {
				if (destroyed) return;

				if (showAds) startAppBanner.setVisibility(View.VISIBLE);
				if (adView != null) adView.setVisibility(View.GONE);
			}

			@Override
			public void onFailedToReceiveAd(View banner) {
				if (!adFailed) { // try admob again (only one time)
					adFailed = true;
					loadAdMobBanner();
				}
			}

			@Override
			public void onImpression(View banner) {}

			@Override
			public void onClick(View banner) {}
		});
		startAppBanner.setVisibility(View.GONE);
		addView(startAppBanner);
	}

	public void destroy() {
		// The flag stops later loads and blocks late callbacks from showing a banner. Only the
		// AdView is released.
		destroyed = true;
		if (adView != null) adView.destroy();
	}

	public void pause() {
		if (adView != null) adView.pause();
	}

	public void resume() {
		if (adView != null) adView.resume();
	}

	public void setShowAds(boolean show) {
		showAds = show;

		// Both views are shown or hidden at once. When show is true, loadAdMobBanner then sends a
		// fresh request and hides the AdView again until that request loads; when show is false,
		// it returns at once.
		if (adView != null) adView.setVisibility(show ? View.VISIBLE : View.GONE);
		if (startAppBanner != null) startAppBanner.setVisibility(show ? View.VISIBLE : View.GONE);

		if (!AppHelper.isProVersionPurchased(getContext()) && AppHelper.loadAdConfig(getContext()).isBannerEnabled()) loadAdMobBanner();
	}
}
