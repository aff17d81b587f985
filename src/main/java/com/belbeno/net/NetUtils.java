package com.belbeno.net;

public class NetUtils {
}
