package com.belbeno.nexpose.diagnostics.network;

import com.belbeno.nexpose.diagnostics.Diagnostics;

/**
 * Holds the tests for network diagnostics.
 */
public class NetworkDiagnostics extends Diagnostics
{
	/**
	 * Constructs this test with a name and a meaningful description.
	 */
	public NetworkDiagnostics()
	{
		// Starts with no tests. setTests and setTaskExecutor must both be called before
		// performDiag.
		super("diagnosticsNetwork", "Network Diagnostics", "Checks if the network environment is properly configured.");
	}
}
