package com.belbeno.net;

public interface IPingStatusListener {
}
