package com.belbeno.nex.nsc.locale;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The languages that the console's reports and API speak.
 */
public class LocalizationService
{
	private final List<Locale> m_supportedLocales;

	/**
	 * A service for the console's own language, US English.
	 */
	public LocalizationService()
	{
		this(Arrays.asList(Locale.US));
	}

	/**
	 * @param supportedLocales The languages, with their country where it matters.
	 */
	public LocalizationService(Collection<Locale> supportedLocales)
	{
		m_supportedLocales = Collections.unmodifiableList(new ArrayList<>(supportedLocales));
	}

	/**
	 * @return Whether the locale's language is supported, in the locale's country where it names
	 *         one.
	 */
	public boolean localeSupported(Locale locale)
	{
		for (Locale supported : m_supportedLocales)
		{
			if (supported.getLanguage().equals(locale.getLanguage())
				&& (locale.getCountry().isEmpty() || supported.getCountry().equals(locale.getCountry())))
				return true;
		}
		return false;
	}

	/**
	 * @param displayLocale The locale to name the languages in.
	 * @return The name of each supported language by its language tag, such as "en-US", in order.
	 */
	public Map<String, String> getLanguageDisplayNames(Locale displayLocale)
	{
		Map<String, String> names = new LinkedHashMap<>();
		for (Locale supported : m_supportedLocales)
			names.put(supported.toLanguageTag(), supported.getDisplayName(displayLocale));
		return names;
	}
}
