package com.belbeno.nex.nsc.asset.cpe.xml;

/**
 * Thrown when a text is not a CPE name.
 */
public class CPEWellFormedNameException extends IllegalArgumentException
{
	private static final long serialVersionUID = 1L;

	public CPEWellFormedNameException(String message)
	{
		super(message);
	}
}
