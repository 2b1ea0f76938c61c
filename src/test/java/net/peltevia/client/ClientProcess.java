package net.peltevia.client;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

/**
 * A grid client in a process of its own, started as its users start it.
 */
public class ClientProcess {

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** `client localhost <port>`, with its output in log */
	public static Process start(int port, File log) throws IOException {
		return new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "main.JGrid", "client", "localhost", "" + port)
				.redirectErrorStream(true).redirectOutput(log).start();
	}
}
