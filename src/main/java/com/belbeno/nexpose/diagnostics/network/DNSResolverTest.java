/*
 * Resolves one fixed host name through InetAddress.getByName and reports the outcome as one
 * paragraph: the resolved address on success, a violation if the name is unknown, and an error for
 * any other failure.
 */
package com.belbeno.nexpose.diagnostics.network;

import com.belbeno.doc.ContainerBlockElement;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Text;
import com.belbeno.nexpose.diagnostics.DiagTestResult;
import com.belbeno.nexpose.diagnostics.DiagnosticsException;
import com.belbeno.nexpose.diagnostics.IDiagTest;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Checks that a DNS name can be resolved.
 */
public class DNSResolverTest implements IDiagTest<DiagTestResult>
{
	private static final String DNS_QUERY = "www.dnscheck.example";
	
	public String getDescription()
	{
		return "DNS Name Resolution";
	}
	
	public DiagTestResult test()
		throws DiagnosticsException
	{
		DiagTestResult result = new DiagTestResult(this);
		// Starts as a pass; only the catch blocks downgrade it.
		result.setResult(DiagTestResult.RESULT_CONFORMANCE);
		IDocElement info = new ContainerBlockElement();
		try
		{
			// Uses the resolver of the machine running the test, so the outcome depends on that
			// machine's DNS configuration.
			InetAddress ia = InetAddress.getByName(DNS_QUERY);
			Text text = new Text("Successfully resolved '" + DNS_QUERY + "' to " + ia.getHostAddress());
			Paragraph p = new Paragraph();
			p.addChild(text);
			info.addChild(p);
			result.setInfo(info);
		}
		catch(UnknownHostException uhe)
		{
			// UnknownHostException is caught before the generic Exception handler because it is a
			// subclass; reversing the two handlers would not compile.
			result.setResult(DiagTestResult.RESULT_VIOLATION);
			Text t = new Text("Could not resolve DNS Name '" + DNS_QUERY + "'");
			t.append(uhe.toString());
			Paragraph p = new Paragraph();
			p.addChild(t);
			info.addChild(p);
			result.setInfo(info);
		}
		catch(Exception e)
		{
			// Any other failure, such as a SecurityException refusing the lookup, is reported as
			// an error rather than as a failed resolution.
			result.setResult(DiagTestResult.RESULT_ERROR);
			Text t = new Text("An error occured while performing test: ");
			t.append(e.toString());
			Paragraph p = new Paragraph();
			p.addChild(t);
			info.addChild(p);
			result.setInfo(info);
		}
		return result;
	}

	public void fix(DiagTestResult result)
		throws DiagnosticsException
	{
	}
}
