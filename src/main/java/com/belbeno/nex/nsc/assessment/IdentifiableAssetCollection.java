package com.belbeno.nex.nsc.assessment;

/**
 * The ID and name of an asset, site, asset group or tag whose assessment is reported.
 *
 * @param <T> The type of the ID.
 */
public class IdentifiableAssetCollection<T>
{
	private final T m_id;
	private final String m_name;

	public IdentifiableAssetCollection(T id, String name)
	{
		m_id = id;
		m_name = name;
	}

	public T getID()
	{
		return m_id;
	}

	public String getName()
	{
		return m_name;
	}
}
