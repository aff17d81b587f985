package com.belbeno.net;

public class DataLinkInterface {
}
