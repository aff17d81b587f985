package com.belbeno.nex.system.event;

/**
 * Posted when the console loses or regains its connection to the cloud platform.
 */
public class CloudConnectivityEvent
{
	/**
	 * The kinds of the event.
	 */
	public enum ConnectivityStatus
	{
		CONNECTION_LOST,
		CONNECTION_RESTORED
	}

	private final ConnectivityStatus m_payload;

	public CloudConnectivityEvent(ConnectivityStatus payload)
	{
		m_payload = payload;
	}

	public ConnectivityStatus getPayload()
	{
		return m_payload;
	}
}
