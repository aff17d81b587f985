/*
 * Supplies a ReportDecryptor to whatever holds this provider.
 */
package com.belbeno.nexpose.report;

public interface IReportDecryptorProvider
{
	ReportDecryptor getReportDecryptor();
}
