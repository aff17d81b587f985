package com.belbeno.net;

public class TCPSocket {
}
