package com.belbeno.net;

public interface IRemoteExecutionResult {
}
