/*
 * Gathers app-wide static helpers: ad and consent setup, Firebase Remote Config reads, a stored
 * pro-purchase flag, a connectivity check and a Play Store launcher. initAds has to run first. It
 * starts consent handling and configures StartApp. It also begins the asynchronous chain
 * setConfigSettingsAsync, then onConfigSettingsApplied, then fetchAndActivate, which fills Remote
 * Config. The getters read the FirebaseRemoteConfig singleton synchronously, so until activation
 * finishes they see whatever values it already holds. The ad config and interstitial keys are
 * built from the package name with dots and whitespace stripped, and loadAdConfig,
 * getInterstitialFrequency and getMoreApps fall back to built-in values instead of throwing.
 */
package app.config;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import ads.ConsentManager;

import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;

import consent.ConsentStatus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.AdConfig;
import model.MoreApp;

public class AppHelper {

	/**
	 * Passed as the consent callback in initAds. Records in the StartApp SDK, stamped with the
	 * current time, whether the user consented to personalized ads.
	 */
	public static void onConsentUpdated(Context context, ConsentStatus consentStatus) {
		// Only PERSONALIZED counts as consent; every other status records false, both in the SDK
		// call and in the preferences write below.
		boolean granted = consentStatus == ConsentStatus.PERSONALIZED;
		StartAppSDK.setUserConsent (context,
				"pas",
				System.currentTimeMillis(),
				granted);
		// Writes the same choice into the StartApp SDK's own preferences file.
		context.getSharedPreferences("com.startapp.sdk", Context.MODE_PRIVATE).edit().putBoolean("consentApc", granted).apply();
	}

	/**
	 * Consent setup, test-device configuration and StartApp initialization run in this order on
	 * the caller's thread. The Remote Config work is only started here and finishes after this
	 * method has returned.
	 */
	public static void initAds(@NonNull Context context) {

		// The lambda captures this context, so each later consent change is written through the
		// same Context that was passed to initAds.
		ConsentManager.initialize(context, status -> onConsentUpdated(context, status));

		// Once the configuration is applied, the Mobile Ads SDK treats requests from devices whose
		// ids match these entries as test requests.
		List<String> testDeviceIds = Arrays.asList("BD62A969CC85879F185AB441D5B90969", "08F72B228DC774AF4CB94D6E4F1B12FD", "ADA26994C6C9DE671EDCEABC19EE8F3F");
		RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
		ConsentManager.setRequestConfiguration(configuration);

		StartAppSDK.init(context, "YOUR_STARTAPP_APP_ID", false);
		// Turns off StartApp's own splash ad and its automatic interstitials, so any interstitial
		// has to be shown explicitly by app code.
		StartAppAd.disableSplash();
		StartAppAd.disableAutoInterstitial();

		// Create Remote Config Setting
		try {
			FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
			// 43200 seconds is 12 hours, so a fetchAndActivate inside that window reuses cached
			// values instead of going to the network.
			FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
					.setMinimumFetchIntervalInSeconds(43200)
					.build();
			// The fetch follows asynchronously in onConfigSettingsApplied.
			remoteConfig.setConfigSettingsAsync(configSettings)
					.addOnCompleteListener(AppHelper::onConfigSettingsApplied);
		} catch (Exception e) {
			// Any exception while creating the settings is logged and swallowed, so initAds never
			// fails because of Remote Config; the getters then read whatever the singleton already
			// holds.
			e.printStackTrace();
		}
	}

	/**
	 * Fetches and activates the remote values only once the settings are applied. A failed
	 * settings task does nothing.
	 */
	public static void onConfigSettingsApplied(Task<Void> settingsTask) {
		if (settingsTask.isSuccessful()) {
			// The result of fetchAndActivate is not observed, so a failed fetch leaves the
			// previously activated values in place without any signal.
			FirebaseRemoteConfig.getInstance().fetchAndActivate();
		}
	}

	/**
	 * Returns false until setProVersionPurchased stores true, which includes every fresh install.
	 */
	public static boolean isProVersionPurchased(@NonNull Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_pro_version_purchased", false);
	}

	public static void setProVersionPurchased(@NonNull Context context, boolean purchased) {
		// apply() writes to disk asynchronously, but the in-memory preferences update at once, so
		// an immediate isProVersionPurchased already sees the new value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_pro_version_purchased", purchased).apply();
	}

	/**
	 * This getter and the next two read Remote Config synchronously and have no fallback, so
	 * callers receive the stored string exactly as the singleton holds it at that moment.
	 */
	public static String getGsuitUsername() {
		return FirebaseRemoteConfig.getInstance().getString("gsuit_username");
	}

	public static String getGsuitPassword() {
		return FirebaseRemoteConfig.getInstance().getString("gsuit_password");
	}

	public static String getSendgridBearer() {
		return FirebaseRemoteConfig.getInstance().getString("sendgrid_bearer");
	}

	public static long getInterstitialFrequency(Context context) {
		try {
			// The key comes from the sanitized package name; for example, com.example.app gives
			// interstitial_frequency_comexampleapp.
			long frequency = FirebaseRemoteConfig.getInstance().getLong("interstitial_frequency_" + context.getPackageName().replaceAll("[\\s.]", ""));
			// Zero or negative values fall through to the default. That includes an unset key,
			// which Remote Config reports as 0.
			if (frequency > 0)
				return frequency;
		} catch (Exception e) {

		}
		// Used both when the remote value is not positive and when the read throws; that exception
		// is ignored.
		return 90000;
	}

	public static AdConfig loadAdConfig(@NonNull Context context) {
		try {
			// Same sanitized-package key scheme as getInterstitialFrequency, here with the prefix
			// ads_config_.
			String json = FirebaseRemoteConfig.getInstance().getString("ads_config_" + context.getPackageName().replaceAll("[\\s.]", ""));
			// Gson returns null for an empty string, which the null check below handles; malformed
			// JSON throws instead and reaches the catch.
			AdConfig adConfig = new Gson().fromJson(json, AdConfig.class);
			if (adConfig == null) {
				// Same three arguments as the catch branch, so an unset key and bad JSON give
				// equivalent AdConfig objects.
				adConfig = new AdConfig("06042019", "06042019", "06042019");
			}
			return adConfig;
		} catch (Exception e) {
			return new AdConfig("06042019", "06042019", "06042019");
		}
	}

	public static List<MoreApp> getMoreApps(@NonNull Context context) {
		try {
			// parseMoreApps catches its own exceptions, so this catch only sees a failure thrown
			// while reading Remote Config itself.
			return parseMoreApps(context, FirebaseRemoteConfig.getInstance().getString("more_apps"));
		} catch (Exception e) {
			// Built-in list text, the same as the one parseMoreApps substitutes for an empty
			// value; it goes through the same parsing and self-removal.
			String json = "[   {     \"appName\": \"Music Cutter\",     \"iconUrl\": \"https://lh3.googleusercontent.com/LlXBb1ofqVZG7d3mzWpzv4kti_ZnuCUtKsqV3fwPnyrNHmUn2DzwyjgF9AdFRrfzDw\",     \"packageName\": \"com.example.musiccutter\"   },   {     \"appName\": \"MP3 Recorder\",     \"iconUrl\": \"https://lh3.googleusercontent.com/kRu2jHXJ0KQABUS9YjGVGSJwZfYcHUkiO51zkAcPqlAGT7ZUSzsDx9m-JMQl8Jiobg\",     \"packageName\": \"com.example.recorder\"   },   {     \"appName\": \"Compass Pro Free\",     \"iconUrl\": \"https://lh3.googleusercontent.com/nEaCLooaQGSkWef61IHsIuQvobt0V4-ptel07HqXl1etshgPCb2X6s9gckvPY7k8auI\",     \"packageName\": \"com.example.compass\"   },   {     \"appName\": \"GPS Speedometer, Distance Meter\",     \"iconUrl\": \"https://lh3.googleusercontent.com/JV3KGnR8e12o1X27SGdFFUev0-VA-EBhKU7ksQUR1RhaQG4gc4cT7TcbJpfRzaaTrbYt\",     \"packageName\": \"com.example.gpsspeedometer\"   },   {     \"appName\": \"Smart Alarm\",     \"iconUrl\": \"https://lh3.googleusercontent.com/-NeidA4DgXVM4a0Rik_h3cuwOPPznPtJDPgN9Eipvzk_VwXCExMA0aAhyyslzg8Khw\",     \"packageName\": \"com.example.alarmclock\"   },   {     \"appName\": \"Unit Converter\",     \"iconUrl\": \"https://lh3.googleusercontent.com/iXBVtyL9bFqq_c-QRT3fJx9w__DgY8G0hrKyqH1tY7vb-zVRhSthXnr0kWzMu4v3e5Xi\",     \"packageName\": \"com.example.unitconverter\"   },   {     \"appName\": \"QR Scanner, Barcode Scanner\",     \"iconUrl\": \"https://lh3.googleusercontent.com/EmLTNTPtHWoSDkvkQZXNXIZSM5qa28tUgsI4hkA7YJlMSfX8T9SSfCSRE8OGR-sPYSCt\",     \"packageName\": \"com.example.qrscanner\"   },   {     \"appName\": \"Minimal Calculator\",     \"iconUrl\": \"https://lh3.googleusercontent.com/U-JewnctaCTf1fl18dmXOHWDs_qMVJC5VopoV6B4ka3knMd9A8LHhhQ3NbNdwe2C4Q\",     \"packageName\": \"com.example.minimalcalculator\"   },   {     \"appName\": \"Flashlight super bright\",     \"iconUrl\": \"https://lh3.googleusercontent.com/9KqtiNCLZMhumHDyVI-y1HOpRC4-KIqEpPjReWNgHcgYvqBsP2kgdkJCXh32JkLnJA\",     \"packageName\": \"com.example.flashlight\"   },   {     \"appName\": \"Video Maker\",     \"iconUrl\": \"https://lh3.googleusercontent.com/N-9G34ycETXkAGxtW9TmSkshkhZ1HRvq9QSw9i_YOnYbEBdbHOiNUyWLqZi-QVeekZHd\",     \"packageName\": \"com.example.videomaker\"   },   {     \"appName\": \"Screen Recorder\",     \"iconUrl\": \"https://lh3.googleusercontent.com/WpQ_IAhX0UNDY92IiffI4-GpaMHoyor9UiLvuh1_j07hJDDi0r83lceCyTtW5heLbjE\",     \"packageName\": \"com.example.screenrecorder\"   },   {     \"appName\": \"Music Editor\",     \"iconUrl\": \"https://lh3.googleusercontent.com/mqrZSKtv-hgvLMcoYBPumniAmZi28HQ_bh6wEu_4ACeHXDnJNfYbvlTs7Rz9NvXFL6U\",     \"packageName\": \"com.example.mp3editor\"   },   {     \"appName\": \"Call Recorder\",     \"iconUrl\": \"https://lh3.googleusercontent.com/F3CUkcsdD3VLYaeriZjvWNqLoe-Sf7Op9s4Uv1nOe34IyMVPh589k6rAekwS9rM0PQA\",     \"packageName\": \"com.example.callrecorder\"   },   {     \"appName\": \"App Lock\",     \"iconUrl\": \"https://lh3.googleusercontent.com/fAeqkafwU7_72WvRSL25zz6EvTUoYW1NsHnPc19upsrkR7--AjnL-fcBdePpNHJMFQ\",     \"packageName\": \"com.example.applock\"   },   {     \"appName\": \"Music Player\",     \"iconUrl\": \"https://lh3.googleusercontent.com/SBWwWaPRSbZ1JClfLS0jd-wfWShwgFNvtho5M1EJ1sEIQGszSdZktkiGqLQ4Yh34k4g\",     \"packageName\": \"com.example.musicplayer\"   },   {     \"appName\": \"Gallery\",     \"iconUrl\": \"https://lh3.googleusercontent.com/cqK0-pTkYeodUCsVDA9W6Vbam1vQg4E6Ct_y74mYkYKKOfox_Gg_eqowq4MOM4rqpg\",     \"packageName\": \"com.example.gallery\"   },   {     \"appName\": \"Voice Changer\",     \"iconUrl\": \"https://lh3.googleusercontent.com/HgcICV5JASOTQ8U2DIPT9AjUqZ7NvNghC7UD1DqbsgjAdO0Has_HTEPVypmx8O4AAxw\",     \"packageName\": \"com.example.voicechanger\"   } ]\n";
			return parseMoreApps(context, json);
		}
	}

	/**
	 * Parses a JSON array into MoreApp objects and removes every entry whose package name equals
	 * the running app's. On any failure it returns an empty list rather than null or an exception.
	 */
	public static List<MoreApp> parseMoreApps(@NonNull Context context, String json) {
		try {
			// The anonymous TypeToken subclass keeps the generic List<MoreApp> type, which a plain
			// List.class would lose to erasure.
			Type type = new TypeToken<List<MoreApp>>(){}.getType();
			// A null or empty string, for example from an unset key, is replaced with the built-in
			// list.
			if (TextUtils.isEmpty(json))
				json = "[   {     \"appName\": \"Music Cutter\",     \"iconUrl\": \"https://lh3.googleusercontent.com/LlXBb1ofqVZG7d3mzWpzv4kti_ZnuCUtKsqV3fwPnyrNHmUn2DzwyjgF9AdFRrfzDw\",     \"packageName\": \"com.example.musiccutter\"   },   {     \"appName\": \"MP3 Recorder\",     \"iconUrl\": \"https://lh3.googleusercontent.com/kRu2jHXJ0KQABUS9YjGVGSJwZfYcHUkiO51zkAcPqlAGT7ZUSzsDx9m-JMQl8Jiobg\",     \"packageName\": \"com.example.recorder\"   },   {     \"appName\": \"Compass Pro Free\",     \"iconUrl\": \"https://lh3.googleusercontent.com/nEaCLooaQGSkWef61IHsIuQvobt0V4-ptel07HqXl1etshgPCb2X6s9gckvPY7k8auI\",     \"packageName\": \"com.example.compass\"   },   {     \"appName\": \"GPS Speedometer, Distance Meter\",     \"iconUrl\": \"https://lh3.googleusercontent.com/JV3KGnR8e12o1X27SGdFFUev0-VA-EBhKU7ksQUR1RhaQG4gc4cT7TcbJpfRzaaTrbYt\",     \"packageName\": \"com.example.gpsspeedometer\"   },   {     \"appName\": \"Smart Alarm\",     \"iconUrl\": \"https://lh3.googleusercontent.com/-NeidA4DgXVM4a0Rik_h3cuwOPPznPtJDPgN9Eipvzk_VwXCExMA0aAhyyslzg8Khw\",     \"packageName\": \"com.example.alarmclock\"   },   {     \"appName\": \"Unit Converter\",     \"iconUrl\": \"https://lh3.googleusercontent.com/iXBVtyL9bFqq_c-QRT3fJx9w__DgY8G0hrKyqH1tY7vb-zVRhSthXnr0kWzMu4v3e5Xi\",     \"packageName\": \"com.example.unitconverter\"   },   {     \"appName\": \"QR Scanner, Barcode Scanner\",     \"iconUrl\": \"https://lh3.googleusercontent.com/EmLTNTPtHWoSDkvkQZXNXIZSM5qa28tUgsI4hkA7YJlMSfX8T9SSfCSRE8OGR-sPYSCt\",     \"packageName\": \"com.example.qrscanner\"   },   {     \"appName\": \"Minimal Calculator\",     \"iconUrl\": \"https://lh3.googleusercontent.com/U-JewnctaCTf1fl18dmXOHWDs_qMVJC5VopoV6B4ka3knMd9A8LHhhQ3NbNdwe2C4Q\",     \"packageName\": \"com.example.minimalcalculator\"   },   {     \"appName\": \"Flashlight super bright\",     \"iconUrl\": \"https://lh3.googleusercontent.com/9KqtiNCLZMhumHDyVI-y1HOpRC4-KIqEpPjReWNgHcgYvqBsP2kgdkJCXh32JkLnJA\",     \"packageName\": \"com.example.flashlight\"   },   {     \"appName\": \"Video Maker\",     \"iconUrl\": \"https://lh3.googleusercontent.com/N-9G34ycETXkAGxtW9TmSkshkhZ1HRvq9QSw9i_YOnYbEBdbHOiNUyWLqZi-QVeekZHd\",     \"packageName\": \"com.example.videomaker\"   },   {     \"appName\": \"Screen Recorder\",     \"iconUrl\": \"https://lh3.googleusercontent.com/WpQ_IAhX0UNDY92IiffI4-GpaMHoyor9UiLvuh1_j07hJDDi0r83lceCyTtW5heLbjE\",     \"packageName\": \"com.example.screenrecorder\"   },   {     \"appName\": \"Music Editor\",     \"iconUrl\": \"https://lh3.googleusercontent.com/mqrZSKtv-hgvLMcoYBPumniAmZi28HQ_bh6wEu_4ACeHXDnJNfYbvlTs7Rz9NvXFL6U\",     \"packageName\": \"com.example.mp3editor\"   },   {     \"appName\": \"Call Recorder\",     \"iconUrl\": \"https://lh3.googleusercontent.com/F3CUkcsdD3VLYaeriZjvWNqLoe-Sf7Op9s4Uv1nOe34IyMVPh589k6rAekwS9rM0PQA\",     \"packageName\": \"com.example.callrecorder\"   },   {     \"appName\": \"App Lock\",     \"iconUrl\": \"https://lh3.googleusercontent.com/fAeqkafwU7_72WvRSL25zz6EvTUoYW1NsHnPc19upsrkR7--AjnL-fcBdePpNHJMFQ\",     \"packageName\": \"com.example.applock\"   },   {     \"appName\": \"Music Player\",     \"iconUrl\": \"https://lh3.googleusercontent.com/SBWwWaPRSbZ1JClfLS0jd-wfWShwgFNvtho5M1EJ1sEIQGszSdZktkiGqLQ4Yh34k4g\",     \"packageName\": \"com.example.musicplayer\"   },   {     \"appName\": \"Gallery\",     \"iconUrl\": \"https://lh3.googleusercontent.com/cqK0-pTkYeodUCsVDA9W6Vbam1vQg4E6Ct_y74mYkYKKOfox_Gg_eqowq4MOM4rqpg\",     \"packageName\": \"com.example.gallery\"   },   {     \"appName\": \"Voice Changer\",     \"iconUrl\": \"https://lh3.googleusercontent.com/HgcICV5JASOTQ8U2DIPT9AjUqZ7NvNghC7UD1DqbsgjAdO0Has_HTEPVypmx8O4AAxw\",     \"packageName\": \"com.example.voicechanger\"   } ]\n";
			List<MoreApp> moreApps = new Gson().fromJson(json, type);
			// Gson yields null for the JSON literal null, so an empty list is returned instead and
			// callers can iterate without a null check.
			if (moreApps == null) {
				return new ArrayList<>();
			}
			// Drop this app itself from the list
			for (int i = moreApps.size()-1; i >= 0; i--) {
				// The loop runs backwards so that remove(i) only shifts entries already checked.
				// Going forward, removing index 2 would slide index 3 into slot 2, and that entry
				// would be skipped. Every matching entry is removed, and entries with a null
				// package name are kept.
				if (context.getPackageName().equals(moreApps.get(i).getPackageName())) {
					moreApps.remove(i);
				}
			}
			return moreApps;
		} catch (Exception e) {
			// Malformed JSON lands here, and so does a null element in the array, which fails on
			// getPackageName; both yield an empty list.
			return new ArrayList<>();
		}
	}

	public static boolean isNetworkAvailable(@NonNull Context context) {
		// getSystemService may return null; the guard makes the method report no connection
		// instead of throwing.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = null;
		if (connectivityManager != null) {
			activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		}
		// True only when an active network exists and reports isConnected, so a network that is
		// still connecting counts as unavailable.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public static String getAppId() {
		// A fixed id, independent of context.getPackageName(), so it can differ from the package
		// actually running.
		return "com.renberen.applock";
	}

	public static void openPlayStore(@NonNull Context context, String packageName) {
		try {
			// FLAG_ACTIVITY_NEW_TASK lets a non-Activity Context, such as the application context,
			// start the activity. If no installed app handles the market: scheme, the exception
			// sends control to the web address instead.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception ex) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} catch (Exception e) {
				// If neither intent can be handled, the failure is only logged and the method
				// returns normally.
				e.printStackTrace();
			}
		}
	}

}
