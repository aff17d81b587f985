package com.belbeno.net.tds;

public class TDSProperties {
}
