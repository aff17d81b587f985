package com.belbeno.net;

public interface IServerSocket {
}
