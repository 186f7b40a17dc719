/*
 * Support actions built around the current city from the app's CityRepository: a prefilled support
 * email, a phone dial, a support page and a store rating link. composeSupportEmail gathers app and
 * core versions, stations data time and age, the refresh-rate label and, for app support, device
 * details; startEmailIntent packs them into a mailto URI shown through a chooser.
 */
package com.norvovio.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.norvovio.core.R;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.cities.model.City;
import com.norvovio.core.preferences.StationRefreshRatePreference;

/**
 * Support actions for the current city and the app. The city actions do nothing when no current
 * city is set.
 */
public class SupportMailer {

	public static void emailCitySupport(Context context) {
		City city = getCurrentCity(context);
		if (city != null) {
			composeSupportEmail(context, city.getSupportEmail(), false);
		}
	}

	/**
	 * Uses the app support address, but composeSupportEmail still needs a current city, so without
	 * one nothing happens.
	 */
	public static void emailAppSupport(Context context) {
		String email = context.getString(R.string.app_support_email);
		composeSupportEmail(context, email, true);
	}

	private static void composeSupportEmail(Context context, String email, boolean areaIsApp) {
		City city = getCurrentCity(context);
		if (city != null) {
			String appName = context.getString(R.string.app_name);
			String appVersionInfo = getAppVersionInfo(context);
			String areaName = city.getHeader().getScheme();

			CoreApplication app = CoreUtils.getCoreApplication(context);
			final long stationsDataTime = app.getStationsManager().getDataTimeMillis();
			String lastUpdateTime = CoreUtils.formatDateTime(context, stationsDataTime);
			// Age of the stations data, now minus its timestamp, shown as a duration beside the
			// absolute time.
			CharSequence durationSince = CoreUtils.formatDuration(System.currentTimeMillis() - stationsDataTime);

			final int refreshIntervalSecs = PrefsStore.getStationsRefreshInterval(60000);
			int refreshRateLabel = StationRefreshRatePreference.findLabelResId(refreshIntervalSecs, 60000);
			String refreshRate = context.getString(refreshRateLabel);

            String deviceModel = android.os.Build.MODEL;
            String deviceSdkVersion = android.os.Build.VERSION.RELEASE;

			StringBuilder message = new StringBuilder();
			message.append('\n').append("--").append('\n');

			message.append(context.getString(R.string.support_email_sent_from)).append('\n');

			message.append(appName).append(" - ").append(appVersionInfo).append('\n');

			// The area name is prefixed only when the city header scheme differs from the app
			// name.
			if (!CoreUtils.equalsNullSafe(appName, areaName)) {
				message.append(areaName).append(" - ");
			}
			message.append(context.getString(R.string.support_email_last_update)).append(' ').append(lastUpdateTime)
					.append(" (").append(durationSince).append(')').append('\n');

			message.append(context.getString(R.string.prefs_stations_refresh_rate_summary, refreshRate));

            // Device model, Android release, brand, device and board are appended only for app
            // support.
            if (areaIsApp) {
                message.append('\n');
                message.append(deviceModel).append(" Android ").append(deviceSdkVersion).append('\n');
                message.append(android.os.Build.BRAND).append('\n');
                message.append(android.os.Build.DEVICE).append('\n');
                message.append(android.os.Build.BOARD);
            }

			startEmailIntent(context, email, "", message.toString());
		}
	}

	private static void startEmailIntent(Context context, CharSequence email, CharSequence subject, CharSequence text) {

		StringBuilder builder = new StringBuilder();
		// Yields mailto:<email>?subject=&body=<text>, since the empty subject is not null; only
		// spaces are then escaped as %20, and other characters stay as written.
		builder.append("mailto:").append(email);
		if (subject != null) {
			builder.append("?subject=").append(subject);
		}
		builder.append("&body=").append(text);
		String uriText = builder.toString().replace(" ", "%20");
		Uri uri = Uri.parse(uriText);

		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(uri);

		// Any exception from starting the chooser is swallowed, so a failure is silent.
		try {
			context.startActivity(Intent.createChooser(
					emailIntent,
					context.getResources().getText(
							R.string.send_email_title)));
		} catch (Exception e) {

		}
	}

	/**
	 * Formats as versionName-versionCode : core version, e.g. 2.1-45 : 3.0; if package info cannot
	 * be read, the part before the colon is empty.
	 */
	public static String getAppVersionInfo(Context context) {
		return getPackageVersion(context) + " : "
				+ context.getString(R.string.core_version);
	}

	private static String getPackageVersion(Context context) {
		StringBuilder buf = new StringBuilder(32);
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			buf.append(packageInfo.versionName).append("-").append(packageInfo.versionCode);
		} catch (Exception e) {
			Logger.logWarning("Failed to resolve package info", e);
		}
		return buf.toString();
	}

	/**
	 * Does nothing when no current city is set.
	 */
	public static void callSupport(Context context) {
		City city = getCurrentCity(context);
		if (city != null) {
			IntentUtils.dialPhone(context, city.getSupportPhone());
		}
	}

	public static void openSupportUrl(Context context) {
		City city = getCurrentCity(context);
		if (city != null) {
			IntentUtils.openUrl(context, city.getSupportUrl());
		}
	}

	public static void rateApp(Context context) {
		String packageName = context.getPackageName();
		// The market URI is tried first; the web store page opens only when openUrl reports it
		// could not open that.
		if (!IntentUtils.openUrl(context, "market://details?id=" + packageName)) {
			IntentUtils.openUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
		}
	}

	private static City getCurrentCity(Context context) {
		// Casts the application context to CoreApplication; the repository may return null, which
		// each caller checks.
		return ((CoreApplication) context.getApplicationContext()).getCityRepository().getCurrentCity();
	}
}
