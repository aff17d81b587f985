package com.belbeno.net.http;

public class WebApplicationCredentials {
}
