package com.belbeno.nex.system.notification;

import com.belbeno.model.identity.typesafe.TypeSafeStringID;

/**
 * The ID of a product notification, such as "low-diskspace".
 */
public class ProductNotificationID extends TypeSafeStringID
{
	public static final ProductNotificationID CLOUD_CONNECTIVITY_LOST_ID = new ProductNotificationID("cloud-connectivity-lost");
	public static final ProductNotificationID CRITICALLY_LOW_DISKSPACE_ID = new ProductNotificationID("critically-low-diskspace");
	public static final ProductNotificationID DISCOVERY_CONNECTIONS_INACTIVE_ID = new ProductNotificationID("discovery-connections-inactive");
	public static final ProductNotificationID LOW_DISKSPACE_ID = new ProductNotificationID("low-diskspace");
	public static final ProductNotificationID UPDATES_APPLIED_CONTENT_ID = new ProductNotificationID("updates-applied-content");
	public static final ProductNotificationID UPDATES_APPLIED_PRODUCT_ID = new ProductNotificationID("updates-applied-product");
	public static final ProductNotificationID UPDATES_APPLYING_CONTENT_ID = new ProductNotificationID("updates-applying-content");
	public static final ProductNotificationID UPDATES_APPLYING_PRODUCT_ID = new ProductNotificationID("updates-applying-product");
	public static final ProductNotificationID UPDATES_DOWNLOADING_ID = new ProductNotificationID("updates-downloading");
	public static final ProductNotificationID UPDATES_FAILED_CONTENT_ID = new ProductNotificationID("updates-failed-content");
	public static final ProductNotificationID UPDATES_FAILED_ENGINE_ID = new ProductNotificationID("updates-failed-engine");
	public static final ProductNotificationID UPDATES_FAILED_PRODUCT_ID = new ProductNotificationID("updates-failed-product");
	public static final ProductNotificationID UPDATES_OUTDATED_CONTENT_ID = new ProductNotificationID("updates-outdated-content");
	public static final ProductNotificationID UPDATES_RESTART_PENDING_ID = new ProductNotificationID("updates-restart-pending");
	public static final ProductNotificationID WAREHOUSE_EXPORT_FAILED_ID = new ProductNotificationID("warehouse-export-failed");

	public ProductNotificationID(String id)
	{
		super(id);
	}
}
