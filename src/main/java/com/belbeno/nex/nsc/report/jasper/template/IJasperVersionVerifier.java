package com.belbeno.nex.nsc.report.jasper.template;

import java.util.jar.Manifest;

/**
 * Tells whether the console supports a version that the manifest of a template package names.
 */
public interface IJasperVersionVerifier
{
	boolean validVersion(Manifest manifest);
}
