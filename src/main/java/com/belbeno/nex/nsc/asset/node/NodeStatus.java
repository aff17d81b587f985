package com.belbeno.nex.nsc.asset.node;

/**
 * The status of a node, by the code that the database stores.
 */
public enum NodeStatus
{
	/** Found by a discovery connection, not scanned. */
	NODE_DISCOVERED('D');

	private final char m_code;

	private NodeStatus(char code)
	{
		m_code = code;
	}

	public char getCode()
	{
		return m_code;
	}
}
