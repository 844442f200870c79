/*
 * Serves one connected client on its own thread: run copies raw socket bytes into inBuffer, which
 * another thread takes through getInBuffer and releases with unlockInBuffer, both sides guarding
 * it with the same compare-and-set flag. Outgoing data is appended to commandBuffer by the write
 * methods, then sendCommand prefixes a 9-byte header and writes it to the socket. Any read or
 * write failure marks the client disconnected.
 */
package ender;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class ClientHandler extends Thread {
	private boolean connected;
	public boolean acknowledged = false;
	public Socket socket;
	public Player player;
	private GameServer server;
	private ByteBuffer inBuffer;
	private AtomicBoolean inBufferLock = new AtomicBoolean(false);
	private byte [] inputBuffer = new byte [65536];
	private ByteBuffer commandBuffer;
	
	public ClientHandler(GameServer gameServer, Socket clientSocket){
		server = gameServer;
		socket=clientSocket;
		inBuffer = ByteBuffer.allocate(65536);
		commandBuffer = ByteBuffer.allocate(65536);
		connected = true;
		// The thread starts last so that run sees every field already set.
		start();
	}
	
	public ByteBuffer getInBuffer() {
		// Spins without sleeping until the flag is free; the caller then holds the buffer until it
		// calls unlockInBuffer.
		while (!inBufferLock.compareAndSet(false, true)) {}
		return inBuffer;
	}
	
	public void unlockInBuffer() {
		inBufferLock.set(false);
	}
	
	public boolean isConnected() {
		return connected;
	}
	
	public GameServer getParent(){return server;}
	
	@Override
	public void run() {
		while(connected){
			try {
				int len = socket.getInputStream().read(inputBuffer);
				if (len == -1) {connected = false; break;}
				while (!inBufferLock.compareAndSet(false, true)) {
					try {Thread.sleep(10);} catch (InterruptedException e) {}					
				}
				// What does not fit waits until the game loop has made room
				int off = 0;
				// Example: with 100 bytes free and 250 read, 100 are stored, the lock is released
				// so the consumer can drain, and the other 150 are stored once room exists.
				while (inBuffer.remaining() < len - off) {
					int n = inBuffer.remaining();
					inBuffer.put(inputBuffer, off, n);
					off += n;
					inBufferLock.set(false);
					try {Thread.sleep(10);} catch (InterruptedException e) {}
					while (!inBufferLock.compareAndSet(false, true)) {}
				}
				inBuffer.put(inputBuffer, off, len - off);
				inBufferLock.set(false);
				continue;
			} catch (IOException e) {
				System.out.println("ClientHandler command processing error:\n" + e.getMessage());
				connected = false;
				break;
			}
			
		}
	}
	
	public void writeInt(int value) {
		commandBuffer.putInt(value);
	}
	
	public void writeFloat(float value) {
		commandBuffer.putFloat(value);
	}
	
	public void writeByte(byte value) {
		commandBuffer.put(value);
	}
	
	public void writeString(String value) {
		byte[] bytes = value.getBytes();
		commandBuffer.putInt(bytes.length);
		commandBuffer.put(bytes);
	}

	public void sendCommand(int cmd, ByteBuffer cmdBuffer) {		
		if (!connected) return;
		try {					
			// Header is the marker byte 42, the payload length and the command code, 1 + 4 + 4
			// bytes; a payload of two ints gives a 17-byte frame.
			int headerSize = 9;
			int length = cmdBuffer.position();			
			byte [] output = new byte[headerSize + length];
			cmdBuffer.rewind();
			cmdBuffer.get(output, headerSize, length);
			ByteBuffer headerBuffer = ByteBuffer.allocate(headerSize);
			headerBuffer.put((byte)42);
			headerBuffer.putInt(length);
			headerBuffer.putInt(cmd);
			headerBuffer.rewind();
			headerBuffer.get(output, 0, headerSize);
			socket.getOutputStream().write(output);
			// Position back at zero starts the next payload from empty.
			cmdBuffer.rewind();
		} catch(IOException e) {
			System.out.println("ClientHandler command processing error:\n" + e.getMessage());
			connected = false;
		}
	}
	
	public void sendCommand(int cmd) {
		if (!connected) return;
		sendCommand(cmd, commandBuffer);
	}

}
