package com.belbeno.nex.system.event;

/**
 * Posted when the console checks for, applies or fails to apply a product or content update.
 */
public class ConsoleUpdateEvent
{
	/**
	 * The kinds of the event.
	 */
	public enum UpdateStatus
	{
		CHECK_FOR_PRODUCT_UPDATES,
		CHECK_FOR_CONTENT_UPDATES,
		CHECK_FOR_ENGINE_UPDATES,
		DOWNLOAD_STARTED,
		APPLYING_PRODUCT_UPDATE,
		APPLYING_CONTENT_UPDATE,
		PRODUCT_UPDATE_COMPLETED,
		PRODUCT_UPDATE_FAILED,
		CONTENT_UPDATE_COMPLETED,
		CONTENT_UPDATE_FAILED,
		ENGINE_UPDATE_FAILED,
		RESTARTING_CONSOLE
	}

	private final UpdateStatus m_payload;

	public ConsoleUpdateEvent(UpdateStatus payload)
	{
		m_payload = payload;
	}

	public UpdateStatus getPayload()
	{
		return m_payload;
	}
}
