package com.belbeno.net;

public interface IConnectSocket {
}
