/*
 * Checked exception reporting a failed CCE dictionary parse.
 */
package com.belbeno.nexpose.scap.cce.parser;

public class CCEDictionaryParseException extends Exception {
	public CCEDictionaryParseException() {
		super();
	}

	public CCEDictionaryParseException(String message) {
		super(message);
	}

	/**
	 * parseDictionary wraps SAX, parser-configuration and I/O errors through this constructor.
	 */
	public CCEDictionaryParseException(Throwable e) {
		super(e);
	}
}
