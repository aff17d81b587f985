package com.belbeno.net.http;

public class HTMLFormRetriever {
}
