/*
 * Callbacks through which a subscriber learns that a scan engine has revived, died or been
 * removed; each may throw IOException.
 */
package com.belbeno.nexpose.engine;

import com.belbeno.nexpose.scan.IScanManager;

import java.io.IOException;

public interface IEngineHealthSubscriber {

	public void receiveRevivedEngineNotification(IScanManager scanEngine) throws IOException;

	public void receiveDeadEngineNotification(IScanManager scanEngine) throws IOException;

	public void receiveEngineRemovalNotification(IScanManager scanManager) throws IOException;

}
