/*
 * Checked exception reporting a failed CCE dictionary import.
 */
package com.belbeno.nexpose.scap.cce.importer;

public class CCEDictionaryImportException extends Exception {
	public CCEDictionaryImportException() {
		super();
	}

	public CCEDictionaryImportException(String message) {
		super(message);
	}

	/**
	 * importDictionary wraps parse failures through this constructor, keeping them as the cause.
	 */
	public CCEDictionaryImportException(Throwable e) {
		super(e);
	}
}
