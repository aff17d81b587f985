package com.belbeno.nex.system.event;

/**
 * Posted when the free disk space of the console changes level.
 */
public class DiskspaceEvent
{
	/**
	 * The kinds of the event.
	 */
	public enum DiskspaceStatus
	{
		/** Enough free space. */
		DISKSPACE_OK,
		LOW_DISKSPACE,
		CRITICALLY_LOW_DISKSPACE
	}

	private final DiskspaceStatus m_payload;

	public DiskspaceEvent(DiskspaceStatus payload)
	{
		m_payload = payload;
	}

	public DiskspaceStatus getPayload()
	{
		return m_payload;
	}
}
