package com.belbeno.net;

public class PortRange {
}
