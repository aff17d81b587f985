package com.belbeno.net.ssh;

public interface IExecutionResponseHandler {
}
