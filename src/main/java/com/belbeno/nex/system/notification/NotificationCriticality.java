package com.belbeno.nex.system.notification;

/**
 * How urgent a product notification is.
 */
public enum NotificationCriticality
{
	NORMAL,
	MODERATE,
	CRITICAL
}
