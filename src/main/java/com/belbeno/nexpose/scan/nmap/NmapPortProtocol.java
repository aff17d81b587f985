package com.belbeno.nexpose.scan.nmap;

/**
 * The protocol of a port as Nmap reports it.
 */
public enum NmapPortProtocol
{
    TCP, UDP, SCTP, IP;
}
