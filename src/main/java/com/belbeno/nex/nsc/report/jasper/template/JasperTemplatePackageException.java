package com.belbeno.nex.nsc.report.jasper.template;

/**
 * Thrown when a Jasper report template package is not valid.
 */
public class JasperTemplatePackageException extends Exception
{
	private static final long serialVersionUID = 1L;

	public JasperTemplatePackageException(String message)
	{
		super(message);
	}

	public JasperTemplatePackageException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
