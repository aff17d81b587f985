package com.belbeno.net;

public class MapPingStatusListener {
}
