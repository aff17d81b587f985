package com.belbeno.net;

public class NetworkInterface {
}
