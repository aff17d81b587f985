package com.belbeno.nexpose.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.notification.ProductNotificationID;
import com.belbeno.nex.system.notification.ProductNotificationRepository;
import com.belbeno.nexpose.testdb.ScratchSchema;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * What the users did with the product notifications, kept by the notification service through the shipped
 * notifications.xml, in a schema of the test's own made from the shipped schema scripts.
 */
class ProductNotificationServiceTest
{
	private ScratchSchema m_schema;

	@BeforeEach
	void createSchema() throws Exception
	{
		m_schema = new ScratchSchema("product_notification_test");
	}

	@AfterEach
	void dropSchema() throws Exception
	{
		m_schema.close();
	}

	/**
	 * The console's own low disk space notice, read and dismissed by two users, counts each of them once; a
	 * recurring notice is dismissed for a while only.
	 */
	@Test
	void readAndDismissNotification() throws Exception
	{
		ProductNotificationID lowDiskSpace = ProductNotificationID.LOW_DISKSPACE_ID;
		for (int user = 1; user <= 2; user++)
		{
			UserID userID = new UserID(user);
			ProductNotificationService notifications = new ProductNotificationService().setProductNotificationRepository(
				new ProductNotificationRepository().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("notifications.xml"))
					.setUserIDProvider(() -> userID));
			notifications.readNotification(lowDiskSpace);
			notifications.readNotification(lowDiskSpace);
			notifications.disableNotification(lowDiskSpace);
			assertEquals(user, notifications.getCountOfUsersWhoReadProductNotification(lowDiskSpace));
			assertEquals(user, notifications.getCountOfUsersWhoDismissedProductNotification(lowDiskSpace));
		}
		assertEquals("2", m_schema.column("SELECT COUNT(*) FROM product_notification_users WHERE expiration > now()").get(0));
	}
}
