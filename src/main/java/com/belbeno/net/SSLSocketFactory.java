package com.belbeno.net;

public class SSLSocketFactory {
}
