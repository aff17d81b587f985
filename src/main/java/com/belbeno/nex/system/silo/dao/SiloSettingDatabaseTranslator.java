package com.belbeno.nex.system.silo.dao;

import com.belbeno.nex.system.silo.SiloSetting;

import java.util.Locale;

/**
 * Translates silo settings to and from the keys that the database stores them under: the setting's name in
 * lower case, with dots between its words, such as "ics.feed.uid".
 */
public final class SiloSettingDatabaseTranslator
{
	private SiloSettingDatabaseTranslator()
	{
	}

	public static String getCodeFromType(SiloSetting setting)
	{
		return setting.name().toLowerCase(Locale.ROOT).replace('_', '.');
	}

	/**
	 * @return The setting of the key, or {@code null} for a key of no setting.
	 */
	public static SiloSetting getTypeFromCode(String code)
	{
		for (SiloSetting setting : SiloSetting.values())
		{
			if (getCodeFromType(setting).equals(code))
				return setting;
		}
		return null;
	}
}
