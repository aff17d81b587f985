package com.belbeno.net;

public interface ISocketFactory {
}
