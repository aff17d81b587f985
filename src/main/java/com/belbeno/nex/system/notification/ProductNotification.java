package com.belbeno.nex.system.notification;

/**
 * A notification shown to the users of the console, with a link to where they can act on it.
 */
public class ProductNotification
{
	private final ProductNotificationID m_id;
	private final NotificationCriticality m_criticality;
	private final String m_moreInformationLink;
	private final String m_linkTarget;

	/**
	 * A notification without a link.
	 */
	public ProductNotification(ProductNotificationID id, NotificationCriticality criticality)
	{
		this(id, criticality, null);
	}

	public ProductNotification(ProductNotificationID id, NotificationCriticality criticality, String moreInformationLink)
	{
		this(id, criticality, moreInformationLink, null);
	}

	/**
	 * @param linkTarget Where the link opens, such as "_blank" for a new window; {@code null} for the same one.
	 */
	public ProductNotification(ProductNotificationID id, NotificationCriticality criticality, String moreInformationLink,
			String linkTarget)
	{
		m_id = id;
		m_criticality = criticality;
		m_moreInformationLink = moreInformationLink;
		m_linkTarget = linkTarget;
	}

	public ProductNotificationID getID()
	{
		return m_id;
	}

	public NotificationCriticality getCriticality()
	{
		return m_criticality;
	}

	public String getMoreInformationLink()
	{
		return m_moreInformationLink;
	}

	public String getLinkTarget()
	{
		return m_linkTarget;
	}

	/**
	 * Notifications are the same when their IDs are.
	 */
	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof ProductNotification && m_id.equals(((ProductNotification)obj).m_id);
	}

	@Override
	public int hashCode()
	{
		return m_id.hashCode();
	}
}
