package com.belbeno.net.winrm;

public class WinRMClient {
}
