/*
 * On hosts whose OS provider is the win32 implementation, checks whether any service in a fixed
 * list of firewall-related services is in a state other than stopped. Each such service becomes a
 * list item, and finding at least one makes the result a violation; otherwise it stays a
 * conformance. With any other OS provider no service is checked, and the result is a conformance
 * with an empty info container. Any Throwable, including Errors, turns the result into an error.
 */
package com.belbeno.nexpose.diagnostics.network;

import com.belbeno.doc.ContainerBlockElement;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.ListItem;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Text;
import com.belbeno.doc.UnorderedList;
import com.belbeno.nexpose.diagnostics.DiagTestResult;
import com.belbeno.nexpose.diagnostics.DiagnosticsException;
import com.belbeno.nexpose.diagnostics.IDiagTest;
import com.belbeno.os.IOSProvider;
import com.belbeno.os.OSException;
import com.belbeno.os.OSUtils;
import com.belbeno.os.win32.OSProvider;

/**
 * Various scanning problems may be caused by host-based firewalls.
 */
public class HostFirewallTest implements IDiagTest<DiagTestResult>
{
	public String getDescription()
	{
		return "Host-based firewalls disabled";
	}

	public DiagTestResult test()
		throws DiagnosticsException
	{
		DiagTestResult result = new DiagTestResult(this);
		result.setResult(DiagTestResult.RESULT_CONFORMANCE);
		IDocElement info = new ContainerBlockElement();
		try
		{
			IOSProvider os = OSUtils.getOSProvider();
			if(os instanceof OSProvider)
			{
				OSProvider wos = (OSProvider)os;
				// Service names to query; index i pairs each name with the label at the same
				// position in services, so both arrays must keep the same length and order.
				String names[] = new String[] {
					"SharedAccess",
					"mpssvc",
					"alg",
					"wspsrv",	
					"BlackICE",
					"ZoneAlarm",
					"vsmon",
					"FireSvc",
					"MpfService",
					"PersFw",
					"KPF4",
					"KerioServerFirewall",
					"SmcService",
					"ISSVC",
					"TmPfw",
					"OutpostFirewall"
				};
	
				String services[] = {
					"Windows Firewall",
					"Windows Firewall",
					"Application Layer Gateway",
					"Microsoft ISA Server Firewall",
					"BlackICE Firewall",
					"ZoneAlarm Firewall",
					"ZoneAlarm True Vector Internet Monitor",
					"McAfee Firewall",
					"McAfee Personal Firewall",
					"Kerio Personal Firewall",
					"Kerio Personal Firewall",
					"Kerio Server Firewall",
					"Sygate Personal Firewall",
					"Symantec Personal Firewall",
					"Trend Micro Personal Firewall",
					"Outpost Personal Firewall"			
				};
	
				UnorderedList list = new UnorderedList();
	
				boolean found = false;
	
				for(int i = 0; i < names.length; ++i)
				{
					// A service the provider cannot query throws OSException, which is ignored, so
					// an absent service counts as stopped and the loop goes on to the next name.
					try
					{
						// a status of 1 means the service is stopped
						if(1 != wos.getServiceStatus(names[i]))
						{
							found = true;
							Text t = new Text("The " + services[i] +
								" service (" + names[i] + ") is running.");
							Paragraph p = new Paragraph();
							p.addChild(t);
							ListItem item = new ListItem();
							item.addChild(p);
							list.addChild(item);
						}
					}
					catch(OSException _ose)
					{
						// service state not found
					}
				}
	
				if(found)
				{
					result.setResult(DiagTestResult.RESULT_VIOLATION);
					Text text = new Text("A firewall is running on the system. This will " +
						"prevent scans from running properly.");
					Paragraph p = new Paragraph();
					p.addChild(text);
					info.addChild(p);
					// The list follows the summary paragraph, for example an item reading "The
					// Application Layer Gateway service (alg) is running."
					info.addChild(list);
				}
				else
				{
					Text t = new Text("No firewalls were found to be running on " +
						"the system.");
					Paragraph p = new Paragraph();
					p.addChild(t);
					info.addChild(p);
				}
			}
			
			result.setInfo(info);

			return result;
		}
		catch(Throwable t)
		{
			result.setResult(DiagTestResult.RESULT_ERROR);
			Text text = new Text("An error occured while performing test: ");
			text.append(t.toString());
			Paragraph p = new Paragraph();
			p.addChild(text);
			info.addChild(p);
			result.setInfo(info);
			return result;
		}
	}

	public void fix(DiagTestResult result)
		throws DiagnosticsException
	{
	}
}
