/*
 * Holds a received datagram with its reply, a root path and a result listener, plus static helpers
 * that read zero-terminated strings from request bytes and build an error reply.
 */
package com.branoro.iot.sdk;

import java.net.DatagramPacket;

public class ProtocolPacket {

	public static final String TAG = ProtocolPacket.class.getSimpleName();

	public DatagramPacket packet;
	public DatagramPacket response;
	// directory the requested files are looked up in
	public String rootPath = null;
	public Listener listener;

	public interface Listener {
		public void onResult(int state, int count);
	}

	public ProtocolPacket(DatagramPacket packet, String rootPath, Listener listener) {
		super();
		this.packet = packet;
		this.rootPath = rootPath;
		this.listener = listener;
	}


	/**
	 * Skips the first zero-terminated string from offset 2 and returns the second: bytes
	 * 0,1,'a','b',0,'o','c','t','e','t',0 give octet. Both readers throw if a terminator is
	 * missing.
	 */
	public static String readMode(byte[] bytes) {
		int i = 2;
		while (bytes[i++] != 0)
			;
		int index = i, size = 0;
		while (bytes[index++] != 0) {
			size++;
		}
		return new String(bytes, i, size);
	}

	public static String readFileName(byte[] bytes) {
		String name = "";
		for (int i = 2; bytes[i] != 0; i++) {
			name += (char) bytes[i];
		}
		return name;
	}

	/**
	 * Always 516 bytes: 0 and 5, the code's low byte, the message, then zero.
	 */
	public static byte[] buildErrorPacket(int code, String message) {
		byte[] b = new byte[4 + 512];
		b[0] = 0;
		b[1] = 5;
		b[2] = 0;
		b[3] = (byte) code;
		int i = 0;
		for (i = 0; i < message.length(); i++) {
			b[4 + i] = (byte) message.charAt(i);
		}
		b[4 + i] = 0;
		return b;
	}

	/**
	 * 将错误码通知给监听者
	 * 
	 * @param error
	 */
	public final void notifyError(int error) {
		if (listener != null)
			listener.onResult(error, 0);
	}

}
