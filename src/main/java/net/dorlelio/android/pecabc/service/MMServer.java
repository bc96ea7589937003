/*
 * Runs an HTTP server on port 8080 that takes one ASF stream by POST and relays it to GET clients.
 * receive() keeps the stream's header and cuts the data into fixed-size packets, each sent to
 * every viewer as an MMSH data chunk with a rising sequence number; a viewer joining later first
 * gets the header chunk. header, seq and viewers are guarded by this object's lock, while sockets,
 * which kill() closes, is a copy-on-write list any connection thread can change.
 */
package net.dorlelio.android.pecabc.service;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Serves the Encoder's ASF stream as a Windows Media Encoder does: the Encoder POSTs it, and each
// GET (PeerCast) gets it in MMSH framing.
public class MMServer extends Thread {

	static final String LOG_TAG = "AndroidFFWMEMMServer";

	// ASF File Properties Object
	private static final byte[] FILE_PROPERTIES = { (byte) 0xA1, (byte) 0xDC, (byte) 0xAB,
			(byte) 0x8C, 0x47, (byte) 0xA9, (byte) 0xCF, 0x11, (byte) 0x8E, (byte) 0xE4, 0x00,
			(byte) 0xC0, 0x0C, 0x20, 0x53, 0x65 };

	private ServerSocket server = null;
	private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();
	private final List<Socket> viewers = new ArrayList<Socket>();
	// the stream's ASF header, null while nothing is encoded
	private byte[] header = null;
	private int seq = 0;

	public MMServer() {
		// bound here, so that a kill() before run() still frees the port
		try {
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(getPort()));
		} catch (IOException e) {
			Log.e(LOG_TAG, "bind error " + e.getMessage());
		}
	}

	public static int getPort() {
		return 8080;
	}

	@Override
	public void run() {
		try {
			while (true) {
				final Socket socket = server.accept();
				sockets.add(socket);
				new Thread(new Runnable() {
					public void run() {
						handle(socket);
					}
				}).start();
			}
		} catch (Exception e) {
			// accept() throws once kill() closes the server socket, which ends this loop.
			Log.d(LOG_TAG, "server end");
		}
	}

	public void kill() {
		close(server);
		for (Socket s : sockets) {
			close(s);
		}
	}

	private void handle(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String request = readLine(in);
			boolean chunked = false;
			// Headers are read up to the blank line; only Transfer-Encoding matters, to unwrap
			// chunked bodies.
			for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
				chunked |= line.toLowerCase().matches("transfer-encoding:.*chunked.*");
			}
			if (request.startsWith("POST")) {
				receive(new DataInputStream(chunked ? new Chunked(in) : in));
				socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
			} else if (view(socket)) {
				// An accepted viewer returns without drop(), so its socket stays open for send().
				return;
			}
		} catch (IOException e) {
			Log.d(LOG_TAG, "connection end " + e.getMessage());
		}
		drop(socket);
	}

	// 圧縮されたストリームを受け取り、視聴者に送る
	private void receive(DataInputStream in) throws IOException {
		try {
			byte[] h = new byte[24];
			in.readFully(h);
			// The 24 bytes are the header object's 16-byte id and 8-byte little-endian total size,
			// which sizes the copy; the rest is then read in after them.
			long size = ByteBuffer.wrap(h, 16, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
			h = Arrays.copyOf(h, (int) size);
			in.readFully(h, 24, h.length - 24);
			// Data Object header
			in.readFully(new byte[50]);
			byte[] packet = new byte[packetSize(h)];
			// Set under the lock that view() and send() share, so a viewer joining from here on
			// gets this header before any of this stream's chunks.
			synchronized (this) {
				header = h;
				seq = 0;
			}
			while (true) {
				in.readFully(packet);
				send(chunk('D', packet, seq++, 0));
			}
		} catch (EOFException e) {
			Log.d(LOG_TAG, "stream end");
		} finally {
			// When the stream ends for any reason, viewers are closed and new GETs get 503 until
			// another POST.
			synchronized (this) {
				header = null;
				for (Socket s : viewers) {
					drop(s);
				}
				viewers.clear();
			}
		}
	}

	private synchronized void send(byte[] chunk) {
		// Iterates a copy so a failed viewer can be removed inside the loop.
		for (Socket s : new ArrayList<Socket>(viewers)) {
			try {
				s.getOutputStream().write(chunk);
			} catch (IOException e) {
				viewers.remove(s);
				drop(s);
			}
		}
	}

	// the viewer is kept while a stream is served; false when it is to be closed
	private synchronized boolean view(Socket socket) throws IOException {
		OutputStream out = socket.getOutputStream();
		if (header == null) {
			out.write("HTTP/1.0 503 Service Unavailable\r\n\r\n".getBytes());
			return false;
		}
		out.write("HTTP/1.0 200 OK\r\nContent-Type: application/x-mms-framed\r\n\r\n".getBytes());
		// Written under the same lock as send(), so the header chunk comes before the viewer's
		// first data chunk.
		out.write(chunk('H', header, 0, 0x0C00));
		viewers.add(socket);
		return true;
	}

	// MMSH: $H or $D, length, sequence number, flags, length, payload
	private static byte[] chunk(char type, byte[] payload, int seq, int flags) {
		// Adds 12 bytes: a 100-byte payload gives a 112-byte chunk whose two length fields read
		// 108, the payload plus the 8 bytes from the sequence number on.
		ByteBuffer b = ByteBuffer.allocate(payload.length + 12).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) '$').put((byte) type).putShort((short) (payload.length + 8)).putInt(seq);
		b.putShort((short) flags).putShort((short) (payload.length + 8)).put(payload);
		return b.array();
	}

	// the File Properties Object's minimum data packet size
	private static int packetSize(byte[] header) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		// Objects nested in the header start at offset 30; each has a 16-byte id and an 8-byte
		// little-endian size at +16 that steps pos to the next.
		for (int pos = 30; pos + 24 <= header.length; pos += (int) b.getLong(pos + 16)) {
			if (Arrays.equals(Arrays.copyOfRange(header, pos, pos + 16), FILE_PROPERTIES)) {
				return b.getInt(pos + 92);
			}
		}
		throw new IOException("no file properties");
	}

	static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		// Carriage returns are dropped and end of stream before a newline throws EOFException, so
		// "GET / HTTP/1.0\r\n" gives "GET / HTTP/1.0".
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				throw new EOFException();
			}
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	private void drop(Socket socket) {
		sockets.remove(socket);
		close(socket);
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
		}
	}

	// HTTP chunked transfer coding, as FFmpeg POSTs
	static class Chunked extends InputStream {
		private final InputStream in;
		private int left = 0;

		Chunked(InputStream in) {
			this.in = in;
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (left == 0) {
				String line = readLine(in);
				// the CRLF that ends the chunk before
				if (line.length() == 0) {
					line = readLine(in);
				}
				// The size is hex with any extension after ";" dropped, so "1f4;x" gives 500; size
				// 0 marks the last chunk and reads as end of stream.
				left = Integer.parseInt(line.split(";")[0].trim(), 16);
				if (left == 0) {
					return -1;
				}
			}
			int n = in.read(b, off, Math.min(len, left));
			if (n < 0) {
				throw new EOFException();
			}
			left -= n;
			return n;
		}
	}
}
