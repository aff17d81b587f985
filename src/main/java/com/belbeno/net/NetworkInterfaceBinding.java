package com.belbeno.net;

public class NetworkInterfaceBinding {
}
