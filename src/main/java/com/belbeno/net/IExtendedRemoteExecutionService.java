package com.belbeno.net;

public interface IExtendedRemoteExecutionService {
}
