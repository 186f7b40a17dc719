/*
 * Chooses which localized SponsorDetail to show for a sponsor pin or a sponsored station by trying
 * a chain of languages. It also supplies per-field fallbacks used when pin details are merged from
 * a point and its type. resolve and resolveStation only unwrap their input, returning null for a
 * null one, and hand its details to resolveDetails. resolveDetails then calls findByLang once for
 * each language in turn.
 */
package com.norvovio.core.sponsors;

import android.content.Context;

import com.norvovio.core.sponsors.data.SponsorPin;
import com.norvovio.core.sponsors.data.json.SponsorDetail;
import com.norvovio.core.sponsors.data.json.SponsoredStation;
import com.norvovio.core.util.CoreUtils;

import java.util.List;

public class SponsorDetailResolver {

	/**
	 * The pin's typeId is passed as the default language; SponsorsManager.buildPinPoints stores
	 * the pins file's defaultLang in that field.
	 */
	public static SponsorDetail resolve(Context context, SponsorPin sponsorPin) {
		return sponsorPin == null
				? null
				: resolveDetails(
						sponsorPin.getTypeId(),
						context,
						sponsorPin.getDetails());
	}

	static SponsorDetail resolveStation(
			String defaultLang,
			Context context,
			SponsoredStation sponsoredStation) {
		return sponsoredStation == null
				? null
				: resolveDetails(
						defaultLang,
						context,
						sponsoredStation.getDetails());
	}

	/**
	 * Picks the detail matching the locale language, then the default language,
	 * then the app language, and finally the first detail available.
	 */
	static SponsorDetail resolveDetails(
			String defaultLang,
			Context context,
			List<SponsorDetail> details) {
		// Example: locale language fr, defaultLang en and details [de, en] give no fr match, so
		// the en detail is returned without consulting the app language.
		String lang = context.getResources().getConfiguration().locale.getLanguage();
		SponsorDetail detail;

		detail = findByLang(lang, details);
		if (detail == null) {
			detail = findByLang(defaultLang, details);
			if (detail == null) {
				String systemLang = CoreUtils.getLanguageCode(context);
				detail = findByLang(systemLang, details);
				if (detail == null) {
					detail = CoreUtils.firstOrNull(details);
				}
			}
		}

		return detail;
	}

	/**
	 * The first detail whose lang equals the requested one wins, and later duplicates are ignored.
	 * Entries must not be null; validateDetails, or buildPinPoints for point details, removes null
	 * ones before lists reach here.
	 */
	static SponsorDetail findByLang(String lang, List<SponsorDetail> details) {
		for (SponsorDetail detail : CoreUtils.nullToEmptyList(details)) {
			if (CoreUtils.equalsNullSafe(detail.getLang(), lang)) {
				return detail;
			}
		}
		return null;
	}

	/**
	 * Only null counts as missing: a localized name of "" is returned as is rather than replaced
	 * by the fallback's name, and the three pick methods below follow the same rule.
	 */
	static String pickName(SponsorDetail localized, SponsorDetail fallback) {
		String name = null;
		if (localized != null) {
			name = localized.getName();
		}
		if (name == null) {
			name = fallback != null ? fallback.getName() : null;
		}
		return name;
	}

	static String pickPhone(SponsorDetail localized, SponsorDetail fallback) {
		String phone = null;
		if (localized != null) {
			phone = localized.getPhone();
		}
		if (phone == null) {
			phone = fallback != null ? fallback.getPhone() : null;
		}
		return phone;
	}

	static String pickWebsiteUrl(SponsorDetail localized, SponsorDetail fallback) {
		String websiteUrl = null;
		if (localized != null) {
			websiteUrl = localized.getWebsiteUrl();
		}
		if (websiteUrl == null) {
			websiteUrl = fallback != null ? fallback.getWebsiteUrl() : null;
		}
		return websiteUrl;
	}

	static String pickLogoUrl(SponsorDetail localized, SponsorDetail fallback) {
		String logoUrl = null;
		if (localized != null) {
			logoUrl = localized.getLogoUrl();
		}
		if (logoUrl == null) {
			logoUrl = fallback != null ? fallback.getLogoUrl() : null;
		}
		return logoUrl;
	}
}
