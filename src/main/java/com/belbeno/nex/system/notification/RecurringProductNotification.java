package com.belbeno.nex.system.notification;

/**
 * A product notification that comes back after it is dismissed, while its cause lasts.
 */
public enum RecurringProductNotification
{
	LOW_DISKSPACE(ProductNotificationID.LOW_DISKSPACE_ID, 24),
	CRITICALLY_LOW_DISKSPACE(ProductNotificationID.CRITICALLY_LOW_DISKSPACE_ID, 4),
	CLOUD_CONNECTIVITY_LOST(ProductNotificationID.CLOUD_CONNECTIVITY_LOST_ID, 24),
	DISCOVERY_CONNECTIONS_INACTIVE(ProductNotificationID.DISCOVERY_CONNECTIONS_INACTIVE_ID, 24),
	UPDATES_OUTDATED_CONTENT(ProductNotificationID.UPDATES_OUTDATED_CONTENT_ID, 24);

	private final ProductNotificationID m_id;
	private final int m_dismissDuration;

	private RecurringProductNotification(ProductNotificationID id, int dismissDuration)
	{
		m_id = id;
		m_dismissDuration = dismissDuration;
	}

	/**
	 * @return The recurring notification of the ID, or {@code null} when the notification does not recur.
	 */
	public static RecurringProductNotification fromID(ProductNotificationID id)
	{
		for (RecurringProductNotification notification : values())
		{
			if (notification.m_id.equals(id))
				return notification;
		}
		return null;
	}

	/**
	 * @return The hours that a dismissal lasts.
	 */
	public int getDismissDuration()
	{
		return m_dismissDuration;
	}
}
