package com.belbeno.net;

public class ParsedURL {
}
