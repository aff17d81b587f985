package com.belbeno.net;

public class SSLSocket {
}
