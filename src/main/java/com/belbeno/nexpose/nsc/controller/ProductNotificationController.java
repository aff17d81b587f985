/*
 * REST endpoints for product notifications: one lists them and two PUT endpoints change a single
 * notification's state. Every call goes straight to ProductNotificationService, so an endpoint
 * used before the service is set fails on a null field. Paths sit under the /data mapping that
 * @PrivateAPI carries.
 */
package com.belbeno.nexpose.nsc.controller;

import com.belbeno.nex.system.notification.ProductNotification;
import com.belbeno.nex.system.notification.ProductNotificationID;
import com.belbeno.nexpose.notification.ProductNotificationService;

import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@PrivateAPI
public class ProductNotificationController extends BaseTableController {

	private ProductNotificationService m_productNotificationService;

	/**
	 * A null service throws NullPointerException here, at wiring time. Returning this lets calls
	 * be chained.
	 */
	public ProductNotificationController setProductNotificationService(ProductNotificationService service) {
		m_productNotificationService = Objects.requireNonNull(service, "Product notification service");
		return this;
	}

	/**
	 * The service's list is returned as the response body with status 200; HEAD maps to the same
	 * method.
	 */
	@RequestMapping(value = "/product/notifications", method = { RequestMethod.GET, RequestMethod.HEAD })
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public List<ProductNotification> getProductNotifications(HttpServletRequest request) {
		return m_productNotificationService.getProductNotifications();
	}

	/**
	 * The notification_id path segment must convert to a ProductNotificationID before the service
	 * is called; otherwise Spring reports a type mismatch.
	 */
	@RequestMapping(value = "/product/notifications/{notification_id}/disable", method = RequestMethod.PUT)
	@ResponseStatus(HttpStatus.OK)
	public void disableNotification(HttpServletRequest request, @PathVariable("notification_id") ProductNotificationID productNotificationID) {
		m_productNotificationService.disableNotification(productNotificationID);
	}

	/**
	 * Same shape as disable but calls readNotification, so marking as read and disabling stay
	 * separate state changes.
	 */
	@RequestMapping(value = "/product/notifications/{notification_id}/mark_read", method = RequestMethod.PUT)
	@ResponseStatus(HttpStatus.OK)
	public void notificationRead(HttpServletRequest request, @PathVariable("notification_id") ProductNotificationID productNotificationID) {
		m_productNotificationService.readNotification(productNotificationID);
	}
}
