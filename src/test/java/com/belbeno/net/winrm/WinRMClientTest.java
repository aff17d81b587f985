package com.belbeno.net.winrm;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The WinRM client against a WinRM endpoint on 127.0.0.1 that answers every request on one kept-alive
 * connection with a shell, a command and its end.
 */
class WinRMClientTest
{
	private static final String REPLY = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
		+ " xmlns:rsp=\"http://schemas.microsoft.com/wbem/wsman/1/windows/shell\"><s:Body><rsp:ShellId>S1</rsp:ShellId>"
		+ "<rsp:CommandId>C1</rsp:CommandId><rsp:CommandState State=\"http://schemas.microsoft.com/wbem/wsman/1/windows/shell/CommandState/Done\">"
		+ "<rsp:ExitCode>0</rsp:ExitCode></rsp:CommandState></s:Body></s:Envelope>";

	@Test
	void closeReleasesTheConnection() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			CompletableFuture<Boolean> closed = CompletableFuture.supplyAsync(() -> serve(server));
			WinRMClient client = new WinRMClient(URI.create("http://127.0.0.1:" + server.getLocalPort() + "/wsman"), "user", "secret", "console", null);
			assertEquals(0, client.execute("dir", 1, TimeUnit.MINUTES, new WinRMRemoteExecutionResultHandler()));
			client.close();
			assertTrue(closed.get(10, TimeUnit.SECONDS));
		}
	}

	/**
	 * @return true once the client closes the connection
	 */
	private static boolean serve(ServerSocket server)
	{
		try (Socket socket = server.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), ISO_8859_1));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				int length = 0;
				for (; !line.isEmpty(); line = in.readLine()) {
					if (line.toLowerCase().startsWith("content-length:")) {
						length = Integer.parseInt(line.substring(15).trim());
					}
				}
				in.skip(length);
				socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/soap+xml\r\nContent-Length: " + REPLY.length()
					+ "\r\n\r\n" + REPLY).getBytes(ISO_8859_1));
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
