package com.belbeno.nex.system.localization;

import java.util.Locale;

/**
 * Converts locales to and from language tags such as "en-US".
 */
public final class LocalizationUtils
{
	private LocalizationUtils()
	{
	}

	/**
	 * @param languageTag A language tag, "en-US", or a locale name, "en_US".
	 * @return The locale, or {@code null} for a null or empty tag.
	 */
	public static Locale toLocale(String languageTag)
	{
		if (languageTag == null || languageTag.trim().isEmpty())
			return null;
		return Locale.forLanguageTag(languageTag.trim().replace('_', '-'));
	}

	/**
	 * @return The language tag of the locale, or {@code null} for a null locale.
	 */
	public static String toLanguageTag(Locale locale)
	{
		return locale == null ? null : locale.toLanguageTag();
	}
}
