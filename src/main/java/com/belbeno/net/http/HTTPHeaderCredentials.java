package com.belbeno.net.http;

public class HTTPHeaderCredentials {
}
