package model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Ad start dates ("ddMMyyyy"), parsed by Gson from remote config. Ads of a kind show once its
 * date has passed.
 */
public class AdConfig {
	private String bannerDate;
	private String interstitialDate;
	private String nativeDate;

	public AdConfig(String bannerDate, String interstitialDate, String nativeDate) {
		this.bannerDate = bannerDate;
		this.interstitialDate = interstitialDate;
		this.nativeDate = nativeDate;
	}

	public boolean isBannerEnabled() {
		return hasPassed(bannerDate);
	}

	public boolean isAdsEnabled() {
		return hasPassed(bannerDate) || hasPassed(interstitialDate) || hasPassed(nativeDate);
	}

	// A missing or malformed date counts as not passed.
	private static boolean hasPassed(String date) {
		try {
			return new Date().after(new SimpleDateFormat("ddMMyyyy", Locale.US).parse(date));
		} catch (Exception e) {
			return false;
		}
	}
}
