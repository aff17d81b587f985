package com.belbeno.net;

public class SSLServerSocketFactory {
}
