package com.belbeno.net.ssh;

/**
 * Answers a prompt that a remote command writes to its output, such as a password prompt. The
 * remote execution services take a list of them and hand it on.
 */
public interface IExecutionResponseHandler {
}
