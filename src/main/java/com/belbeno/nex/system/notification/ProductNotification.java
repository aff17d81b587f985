package com.belbeno.nex.system.notification;

/**
 * A notification shown to the users of the console, with a link to where they can act on it.
 */
public class ProductNotification
{
	private final ProductNotificationID m_id;
	private final NotificationCriticality m_criticality;
	private final String m_moreInformationLink;

	/**
	 * A notification without a link.
	 */
	public ProductNotification(ProductNotificationID id, NotificationCriticality criticality)
	{
		this(id, criticality, null);
	}

	public ProductNotification(ProductNotificationID id, NotificationCriticality criticality, String moreInformationLink)
	{
		m_id = id;
		m_criticality = criticality;
		m_moreInformationLink = moreInformationLink;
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
}
