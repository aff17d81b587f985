package com.belbeno.net.ssh;

public class SSHUtils {
}
