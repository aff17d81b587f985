package com.belbeno.net;

public class HostnameToIPAddressCanonicalizer {
}
