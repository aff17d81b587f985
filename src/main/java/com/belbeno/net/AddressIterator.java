package com.belbeno.net;

public class AddressIterator {
}
