package com.belbeno.assessment.plugin.net;

public class PortScanList {
}
