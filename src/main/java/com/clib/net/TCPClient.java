/*
 * Wraps one socket. setParameters and setListener must be called before open(). The thread that
 * open() starts connects, reports the result, reads until the peer closes or a read fails, and
 * then closes the socket. send() may be called from any thread. It writes through the stream that
 * the reader thread publishes under the object's lock, and returns false until that stream exists
 * and once the socket is closed.
 */
package com.clib.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A TCP client for a line protocol ("\r\n" ends each message): open() connects on its own thread,
 * reports onConnect, and hands each received line to onReceive on that thread.
 */
public class TCPClient {
	private String ip;
	private int port;
	private TCPClientListener listener;
	private Socket socket;
	private OutputStream out;

	public void setParameters(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public void setListener(TCPClientListener listener) {
		this.listener = listener;
	}

	public void open() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				BufferedReader reader;
				try {
					socket = new Socket(ip, port);
					reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
					// Assigned under the lock that send() holds, so send sees either null or a
					// ready stream.
					synchronized (TCPClient.this) {
						out = socket.getOutputStream();
					}
				} catch (IOException e) {
					e.printStackTrace();
					// On failure the thread ends after onConnect(false); nothing here retries.
					listener.onConnect(false);
					return;
				}
				listener.onConnect(true);
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						// Whitespace-only lines are dropped. readLine has already removed the line
						// end, so the bytes passed on carry no "\r\n".
						if (line.trim().length() > 0) {
							byte[] buffer = line.getBytes("UTF-8");
							listener.onReceive(buffer, buffer.length);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						// After this, send() returns false because the socket reports closed.
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}, "TCPClient-" + ip + ":" + port).start();
	}

	/**
	 * Writes the data as given and adds no "\r\n", so callers must end each message themselves.
	 * Returns false when not connected or when the write fails.
	 */
	public synchronized boolean send(String data) {
		if (out == null || socket.isClosed()) {
			return false;
		}
		try {
			out.write(data.getBytes("UTF-8"));
			out.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public interface TCPClientListener {
		public void onConnect(boolean success);
		public void onReceive(byte[] buffer, int length);
	}
}
