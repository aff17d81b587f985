package com.belbeno.nex.system.notification;

import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

/**
 * Stores the product notifications of the silo, and which of them the user of the request has read or
 * dismissed.
 */
public class ProductNotificationRepository extends DatabaseRepository<ProductNotificationRepository>
{
	private static final RowMapper<ProductNotification> NOTIFICATION_MAPPER = (rs, row) -> new ProductNotification(
			new ProductNotificationID(rs.getString("notification_id")), NotificationCriticality.valueOf(rs.getString("criticality")),
			rs.getString("more_info_link"));

	@Override
	protected ProductNotificationRepository self()
	{
		return this;
	}

	/**
	 * @return The stored notifications that the user has not dismissed.
	 */
	public List<ProductNotification> getProductNotifications()
	{
		return m_queryExecutor.query(getSQL("q_getProductNotifications"), userParameters(), NOTIFICATION_MAPPER);
	}

	/**
	 * @return The recurring notifications that the user has dismissed and whose dismissal has not expired.
	 */
	public List<ProductNotification> getDismissedRecurringProductNotifications()
	{
		return m_queryExecutor.query(getSQL("q_getDismissedRecurringProductNotifications"),
				userParameters().set("now", new Timestamp(System.currentTimeMillis())), NOTIFICATION_MAPPER);
	}

	/**
	 * Dismisses the notification for the user.
	 *
	 * @param expiration When the dismissal ends, or {@code null} for never.
	 */
	public void dismissProductNotification(ProductNotificationID notificationID, Date expiration)
	{
		m_queryExecutor.update(getSQL("q_dismissProductNotification"), userParameters().set("notificationID", notificationID)
				.set("expiration", expiration == null ? null : new Timestamp(expiration.getTime())));
	}

	/**
	 * Ends every user's dismissal of the notification.
	 */
	public void expireDismissedRecurringProductNotification(ProductNotificationID notificationID)
	{
		m_queryExecutor.update(getSQL("q_expireDismissedProductNotification"), Parameters.params().set("notificationID", notificationID));
	}

	/**
	 * Records that the user has read the notification.
	 */
	public void readProductNotification(ProductNotificationID notificationID)
	{
		m_queryExecutor.update(getSQL("q_readProductNotification"), userParameters().set("notificationID", notificationID));
	}

	public int getCountOfUsersWhoReadProductNotification(ProductNotificationID notificationID)
	{
		return count("q_countUsersWhoReadProductNotification", notificationID);
	}

	public int getCountOfUsersWhoDismissedProductNotification(ProductNotificationID notificationID)
	{
		return count("q_countUsersWhoDismissedProductNotification", notificationID);
	}

	private int count(String queryName, ProductNotificationID notificationID)
	{
		Integer count = m_queryExecutor.getInteger(getSQL(queryName), Parameters.params().set("notificationID", notificationID));
		return count == null ? 0 : count;
	}

	private Parameters userParameters()
	{
		return Parameters.params().set("userID", m_userIDProvider.getID());
	}
}
