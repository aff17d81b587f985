/*
 * Discovery task that runs as a Callable returning a ConfigID; it exposes its DiscoveryConfig, an
 * integrate step, and an interruptible wait for activation.
 */
package com.belbeno.nexpose.discovery.service;

import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;

import java.util.concurrent.Callable;

/**
 * 
 * Discovery task. 
 *
 */
public interface IDiscoveryTask extends Callable<ConfigID> {

	void integrate() throws DiscoveryIntegratorException;

	DiscoveryConfig getDiscoveryConfig();

	void waitForActivation() throws InterruptedException;
}
