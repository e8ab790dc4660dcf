/*
 * Opens a loopback server socket on a given or free port. A daemon thread accepts every connection
 * and keeps it open, so a client that connects sees a live device until close. close shuts the
 * server and every accepted socket, which ends the client's connections.
 */
package com.dorneria.www;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** A stand-in device for the tests: a listener on 127.0.0.1 that keeps what it accepts open until closed. */
public class Listener implements AutoCloseable {
	private final ServerSocket server;
	private final List<Socket> accepted = new ArrayList<Socket>();

	public Listener() throws IOException {
		this(0);
	}

	public Listener(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						// accept throws once close has closed the server, which ends the loop and
						// the thread.
						Socket s = server.accept();
						synchronized (accepted) {
							accepted.add(s);
						}
					}
				} catch (IOException e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	/** A port of this machine with nothing listening on it. */
	public static int closedPort() throws IOException {
		// The port was free when read, and the socket is closed on return, so nothing listens
		// there.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	public void close() throws IOException {
		server.close();
		synchronized (accepted) {
			for (Socket s : accepted)
				s.close();
		}
	}
}
