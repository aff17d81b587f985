/*
 * Finds a default gateway from the host's IP bindings, then pings it twice, once by ICMP echo and
 * once by TCP probes, adding one list item per attempt to the result's info. The result starts as
 * a violation; performPing raises it to conformance on an ALIVE reply and sets it to error when a
 * ping throws, so the later ping can overwrite the earlier outcome. With no gateway the info holds
 * one explanatory paragraph, and any exception during discovery makes the result an error.
 */
package com.belbeno.nexpose.diagnostics.network;

import com.belbeno.doc.ContainerBlockElement;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.ListItem;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Text;
import com.belbeno.doc.UnorderedList;
import com.belbeno.net.DataLinkInterface;
import com.belbeno.net.IPBinding;
import com.belbeno.net.IPingStatusListener;
import com.belbeno.net.MapPingStatusListener;
import com.belbeno.net.NetworkInterface;
import com.belbeno.net.NetworkInterfaceBinding;
import com.belbeno.net.Pinger;
import com.belbeno.nexpose.diagnostics.DiagTestResult;
import com.belbeno.nexpose.diagnostics.DiagnosticsException;
import com.belbeno.nexpose.diagnostics.IDiagTest;
import com.belbeno.nexpose.diagnostics.IDiagTestResult;

import java.net.InetAddress;
import java.util.HashMap;

/**
 * Checks that the default gateway responds to pings.
 */
public class GatewayPingTest implements IDiagTest<DiagTestResult>
{
	public String getDescription()
	{
		return "Gateway Ping";
	}

	public DiagTestResult test()
		throws DiagnosticsException
	{
		DiagTestResult result = new DiagTestResult(this);
		result.setResult(DiagTestResult.RESULT_VIOLATION);
		IDocElement info = new ContainerBlockElement();
		try
		{
			InetAddress gateway = null;

			// figure out the gateway address
			NetworkInterface[] interfaces = DataLinkInterface.getInterfaces();
	
			//This should probably return multiple IPs...
			for(int i = 0; i < interfaces.length; ++i)
			{
				// The cast expects every entry from getInterfaces to be a DataLinkInterface; any
				// other type throws ClassCastException, which the outer catch reports as an error.
				DataLinkInterface dlif =
					(DataLinkInterface)interfaces[i];
				NetworkInterfaceBinding[] bindings =
					dlif.getBindings();
				
				for(int j = 0; j < bindings.length; ++j)
				{
					NetworkInterfaceBinding nif =
						bindings[j];
					// Only the first IPBinding on each interface is consulted: the break leaves
					// the inner loop even when getDefaultGateway returned null, and the outer loop
					// then moves on to the next interface.
					if(gateway == null && nif instanceof IPBinding)
					{
						gateway = ((IPBinding)nif).getDefaultGateway();
						// XXX: this is a hack; could have more
						// bindings with default gateways,
						// we only care about the first one
						break;
					}
				}
				if(gateway != null)
				{
					// XXX: see above comment
					break;		
				}
			}
	
			if (null != gateway)
			{
				UnorderedList list = new UnorderedList();
	
				// 1 pings via ICMP echo, 4 via TCP
				performPing(1, gateway, list, result);
				// Order decides the final result: for example, ICMP reporting ALIVE sets
				// conformance, then a TCP ping that throws sets error, while a TCP ping reporting
				// DEAD leaves conformance in place.
				performPing(4, gateway, list, result);
	
				info.addChild(list);
			}
			else
			{
				result.setResult(DiagTestResult.RESULT_VIOLATION);
				Paragraph p = new Paragraph();
				p.addChild(new Text("Could not determine default gateway."));
				info.addChild(p);
			}
			result.setInfo(info);
			return result;
		}
		catch(Exception e)
		{
			result.setResult(DiagTestResult.RESULT_ERROR);
			Text t = new Text("An error occured while performing test: ");
			t.append(e.toString());
			Paragraph p = new Paragraph();
			p.addChild(t);
			info.addChild(p);
			result.setInfo(info);
			return result;
		}
	}

	public void fix(DiagTestResult result)
		throws DiagnosticsException
	{
	}
	
	private void performPing(int pingType, InetAddress gateway, IDocElement doc, IDiagTestResult result)
	{
		ListItem item = new ListItem();
		Text text = new Text("");
		try
		{
			MapPingStatusListener listener = new MapPingStatusListener(1);
			
			int[] ports = new int[] { 22, 23, 80 };
			Pinger pinger = new Pinger(pingType, ports, null);
			pinger.addStatusListener(listener);
			
			pinger.pingHost(gateway);
	
			HashMap statusMap = listener.getHostStatusMap();
			
			String ipString = gateway.getHostAddress();
	
			// The listener's map is keyed by the pinged InetAddress; a missing entry means no
			// status was reported, and it is shown as DEAD.
			Byte b = (Byte) statusMap.get(gateway);
			
			if (pingType == 1)
			{
				text.append("Gateway ping via ICMP ECHO (");
			}
			else if (pingType == 4)
			{
				text.append("Gateway ping via TCP on port 22, 23 and 80 (");
			}
	
			if (null == b)
			{
				text.append(ipString + ") : DEAD");
			}
			else if (b == IPingStatusListener.ALIVE)
			{
				text.append(ipString + ") : ALIVE");
				// Only ALIVE changes the result; FILTERED, UNRESOLVED and DEAD leave whatever an
				// earlier step set.
				result.setResult(DiagTestResult.RESULT_CONFORMANCE);
			}
			else if (b == IPingStatusListener.FILTERED)
			{
				text.append(ipString + ") : FILTERED");
			}
			else if (b == IPingStatusListener.UNRESOLVED)
			{
				text.append(ipString + ") : UNRESOLVED");
			}
			else
			{
				text.append(ipString + ") : DEAD");
			}
		}
		catch (Exception e)
		{
			text.append("PING FAILURE: " + e.toString());
			// The exception is recorded in the list item and the result instead of being
			// propagated, so the second ping still runs.
			result.setResult(DiagTestResult.RESULT_ERROR);
			//no need to rethrow
		}
		finally
		{
			// Runs even after a failure, so each call adds exactly one list entry.
			item.addChild(text);
			doc.addChild(item);
		}
	}
}
