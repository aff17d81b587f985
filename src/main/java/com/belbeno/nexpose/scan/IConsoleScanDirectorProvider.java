/*
 * Supplies a console scan director to code that needs one.
 */
package com.belbeno.nexpose.scan;

public interface IConsoleScanDirectorProvider {
	IConsoleScanDirector getConsoleScanDirector();
}
