package com.belbeno.nex.nsc.asset.cpe.xml;

/**
 * Thrown when a CPE well-formed name cannot be parsed.
 */
public class CPEWellFormedNameException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CPEWellFormedNameException(String message)
	{
		super(message);
	}
}
