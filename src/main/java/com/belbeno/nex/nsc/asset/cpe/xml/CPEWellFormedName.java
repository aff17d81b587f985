package com.belbeno.nex.nsc.asset.cpe.xml;

/**
 * A CPE name, such as "cpe:/o:vendor:product:1.0" or "cpe:2.3:o:vendor:product:1.0:*:*:*:*:*:*:*", read into
 * its part, vendor, product and version.
 */
public class CPEWellFormedName
{
	private static final String URI_PREFIX = "cpe:/";
	private static final String FORMATTED_PREFIX = "cpe:2.3:";

	private final String m_part;
	private final String m_vendor;
	private final String m_product;
	private final String m_version;

	/**
	 * @throws CPEWellFormedNameException If the text is not a CPE name.
	 */
	public CPEWellFormedName(String cpe)
	{
		String body;
		if (cpe != null && cpe.startsWith(FORMATTED_PREFIX))
			body = cpe.substring(FORMATTED_PREFIX.length());
		else if (cpe != null && cpe.startsWith(URI_PREFIX))
			body = cpe.substring(URI_PREFIX.length());
		else
			throw new CPEWellFormedNameException("Not a CPE name: " + cpe);
		String[] fields = body.split(":", -1);
		m_part = field(fields, 0);
		m_vendor = field(fields, 1);
		m_product = field(fields, 2);
		m_version = field(fields, 3);
		if (m_part == null)
			throw new CPEWellFormedNameException("The CPE name has no part: " + cpe);
	}

	/**
	 * @return The field, or {@code null} when it is absent, empty or any value ("*" or "-").
	 */
	private static String field(String[] fields, int index)
	{
		if (index >= fields.length || fields[index].isEmpty() || "*".equals(fields[index]) || "-".equals(fields[index]))
			return null;
		return fields[index];
	}

	/**
	 * @return The code of the part: "a", "o" or "h".
	 */
	public String getPart()
	{
		return m_part;
	}

	public String getVendor()
	{
		return m_vendor;
	}

	public String getProduct()
	{
		return m_product;
	}

	public String getVersion()
	{
		return m_version;
	}
}
