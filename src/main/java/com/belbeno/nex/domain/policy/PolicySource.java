package com.belbeno.nex.domain.policy;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

/**
 * The source of policy checks: the path of a check definition file within the policy content.
 * A check of the source is named by the source's path and the check's name within it. The
 * first element of the path names the content archive that the file came from.
 */
public class PolicySource implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final String SEPARATOR = "/";

	private final String m_fullPath;

	private PolicySource(String fullPath)
	{
		m_fullPath = fullPath;
	}

	/**
	 * @param fullPath The path of the source, as {@link #toString()} gives it.
	 * @return The source of that path.
	 */
	public static PolicySource valueOf(String fullPath)
	{
		if (fullPath == null || fullPath.isEmpty())
			throw new IllegalArgumentException("A policy source needs a path.");
		return new PolicySource(fullPath);
	}

	/**
	 * @param base A source, or the path of one.
	 * @param relative A path relative to it.
	 * @return The source of the relative path within the base.
	 */
	public static PolicySource resolve(Object base, String relative)
	{
		return valueOf(String.valueOf(base) + SEPARATOR + relative);
	}

	/**
	 * @param checkName The name of a check within this source.
	 * @return The full name of the check.
	 */
	public String resolve(String checkName)
	{
		return m_fullPath + SEPARATOR + checkName;
	}

	public String getFullPath()
	{
		return m_fullPath;
	}

	/**
	 * @return The name of the content archive that holds the source: the first element of its path.
	 */
	public String getArchiveName()
	{
		int end = m_fullPath.indexOf(SEPARATOR);
		return end < 0 ? m_fullPath : m_fullPath.substring(0, end);
	}

	/**
	 * @return The path of the source within its archive.
	 */
	public String getRelativePath()
	{
		int end = m_fullPath.indexOf(SEPARATOR);
		return end < 0 ? "" : m_fullPath.substring(end + 1);
	}

	/**
	 * @return The full path with the separator of this platform, as the global content stores it.
	 */
	public String getPlatformSpecificFullPath()
	{
		return m_fullPath.replace(SEPARATOR, File.separator);
	}

	/**
	 * @return The path within its archive with the separator of this platform, as a silo's
	 *         content stores it.
	 */
	public String getSiloPolicyPlatformSpecificFullPath()
	{
		return getRelativePath().replace(SEPARATOR, File.separator);
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof PolicySource && Objects.equals(m_fullPath, ((PolicySource) other).m_fullPath);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(m_fullPath);
	}

	@Override
	public String toString()
	{
		return m_fullPath;
	}
}
