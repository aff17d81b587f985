package com.belbeno.net;

public class Pinger {
}
