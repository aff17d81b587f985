/*
 * Maps each tag color to a hex code and to its lowercase name, which is the form JSON uses in both
 * directions. Both lookups compare case-insensitively and return null for null or unmatched input,
 * so "ORANGE" gives ORANGE and "#DE7200" gives "orange".
 */
package com.belbeno.nexpose.nsc.api.tags;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.belbeno.contracts.Contracts;

import java.util.Locale;

public enum TagColorCodeResource
{
	NOCOLOR("#f6f6f6"),
	BLUE("#496a77"),
	GREEN("#7d8a58"),
	ORANGE("#de7200"),
	RED("#a0392e"),
	PURPLE("#844f7d");

	private String m_color;

	public String getColorCode()
	{
		return m_color;
	}

	@JsonValue
	public String getName()
	{
		return name().toLowerCase(Locale.US);
	}

	@JsonCreator
	public static TagColorCodeResource fromString(final String name)
	{
		if (null != name)
		{
			for (final TagColorCodeResource resource : TagColorCodeResource.values())
			{
				if (resource.getName().equalsIgnoreCase(name))
				{
					return resource;
				}
			}
		}
		return null;
	}

	/**
	 * Translates a stored hex code back to the color name, not the constant, so the result can go
	 * straight into output.
	 */
	public static String fromTagColorCode(final String colorCode)
	{
		if (null != colorCode)
		{
			for (final TagColorCodeResource resource : TagColorCodeResource.values())
			{
				if (resource.getColorCode().equalsIgnoreCase(colorCode))
				{
					return resource.getName();
				}
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		return getName();
	}


	TagColorCodeResource(final String color)
	{
		m_color = Contracts.nonNullValue(color, "color");
	}
}
