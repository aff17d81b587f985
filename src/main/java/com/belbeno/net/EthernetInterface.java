package com.belbeno.net;

public class EthernetInterface {
}
