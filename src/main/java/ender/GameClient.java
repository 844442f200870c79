/*
 * Client side of the network link: the constructor connects to the server and starts a thread that
 * copies socket bytes into inBuffer. processCommands parses every complete frame there and applies
 * it to the World. A frame is the marker byte 42, a payload length and a command code, followed by
 * the payload. Outgoing frames are built the same way from commandBuffer by the write methods and
 * sendCommand. inBuffer is shared with the reader thread through a compare-and-set flag.
 */
package ender;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class GameClient extends Thread {
	private boolean connected = false;
	public boolean acknowledged = false;
	private World world;
	private int port;
	private String host;
	Socket socket;
	OutputStream out;
	InputStream in;
	private ByteBuffer inBuffer;
	private AtomicBoolean inBufferLock = new AtomicBoolean(false);
	private byte [] inputBuffer = new byte [65536];
	private ByteBuffer commandBuffer;
	
	public GameClient() throws IOException {
		this("localhost", 42042);
	}
	
	public GameClient(String host, int thePort) throws IOException {
		// Binds to whichever world is current at construction.
		world = World.currentWorld();
		port = thePort;
		this.host = host;
		// Connects synchronously; a failure throws before the thread is started.
		socket = new Socket(host, thePort);
		
		out = socket.getOutputStream();
		in = socket.getInputStream();
		commandBuffer = ByteBuffer.allocate(65536);
		inBuffer = ByteBuffer.allocate(65536);
		connected = true;
		start();
	}
	
	public int getPort() {return port;}
	
	public String getHost() {return host;}
	
	public boolean isConnected() {
		return connected;
	}
	
	@Override
	public void run() {
		while(true){
			try {
				int len;
				len = socket.getInputStream().read(inputBuffer);
				if (len == -1) {connected = false; return;}
				while (!inBufferLock.compareAndSet(false, true)) {
					try {Thread.sleep(10);} catch (InterruptedException e) {}					
				}
				// What does not fit waits until processCommands has made room
				int off = 0;
				// Example: with 100 bytes free and 250 read, 100 are stored and the lock is
				// released so processCommands can compact, then the other 150 are stored once room
				// appears.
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
			} catch (IOException e) {
				System.out.println("ClientHandler command processing error:\n" + e.getMessage());
				connected = false;
				return;
			}
		}
	}
	
	public void processCommands() {
		while (!inBufferLock.compareAndSet(false, true)) {
		}
		int headerSize = 9;
		// position marks how many bytes the reader has filled; parsing restarts from offset 0.
		int length = inBuffer.position();
		inBuffer.rewind();
		int cmdVal = -1;
		int cmdCount=0;
		for (int pos=0;pos<length;) {
			cmdCount++;
			int startPos = inBuffer.position();
			if (length - startPos < headerSize) {
				 inBuffer.position(startPos);
				 break;
			}
			byte check = inBuffer.get();
			// A wrong marker means the framing is lost, so all buffered bytes are discarded.
			if (check != 42) {
				 System.out.println("Sync Error! Last commmand: " + cmdVal);
				 System.out.println("Cmd count: " + cmdCount);
				 inBuffer.position(length);
				 break;
			}
			int cmdLen = inBuffer.getInt();
			// A negative length discards everything, while a frame longer than the bytes present
			// is kept whole for a later call. Example: 20 bytes buffered and a cmdLen of 16 need
			// 25, so all 20 stay.
			if (cmdLen < 0 || cmdLen > length - startPos - headerSize) {
				 System.out.println("Invalid command length: " + cmdLen);
				 System.out.println("Cmd count: " + cmdCount);
				 inBuffer.position(cmdLen < 0 ? length : startPos);
				 break;
			}
			int cmdEnd = startPos + headerSize + cmdLen;
			cmdVal = inBuffer.getInt();
			// client id assignment
			if (cmdVal == NetworkCommand.ACKNOWLEDGE) {
				int id = inBuffer.getInt();
				// The server's reply gives this client's player its id; acknowledged records that
				// it arrived.
				world.getClientPlayer().id = id;
				acknowledged = true;
				System.out.println("Got id: ("+id+")");
			}
			// new game
			if (cmdVal == NetworkCommand.MAP_RESET) {
				world.reset();
			}
			// full player list
			if (cmdVal == NetworkCommand.PLAYER_LIST) {
				world.clearPlayers();
				int playerCount = inBuffer.getInt();
				System.out.println("Player list: Count("+playerCount+")");
				for(int i=0;i<playerCount && inBuffer.position()<cmdEnd;i++) {
					int id = inBuffer.getInt();
					Player p;
					// The local player object is reused when its id appears, so it keeps its
					// identity across a full list.
					if (id == world.getClientPlayer().id) {
						p = world.getClientPlayer();
					} else {
						p = new Player();
					}
					p.setId(id);
					world.addPlayer(p);
					p.readFromServer(inBuffer);
				}
			}
			// player stats update
			if (cmdVal == NetworkCommand.PLAYER_LIST_UPDATE) {
				int playerCount = inBuffer.getInt();
				for(int i=0;i<playerCount && inBuffer.position()<cmdEnd;i++) {
					Player p=null;
					int id = inBuffer.getInt();
					for(int j=0; j<world.getPlayerCount(); j++) {
						if (world.getPlayer(j).id == id) p = world.getPlayer(j);
					}
					if (p != null) {
						p.readFromServer(inBuffer, true);
					} else {
						// An unknown id is read into a throwaway Player only to consume its bytes;
						// it is not added to the world.
						p = new Player();
						p.readFromServer(inBuffer);
					}
				}
			}
			// clear circle
			if (cmdVal == NetworkCommand.CLEAR_CIRCLE) {
				int x = inBuffer.getInt();
				int y = inBuffer.getInt();
				int r = inBuffer.getInt();
				world.clearCircle(x, y, r);
			}
			// color circle
			if (cmdVal == NetworkCommand.COLOR_CIRCLE) {
				byte [] c = new byte [3];
				inBuffer.get(c);
				int x = inBuffer.getInt();
				int y = inBuffer.getInt();
				int r = inBuffer.getInt();
				world.colorCircle(x, y, r, c);
			}
			// new entity
			if (cmdVal == NetworkCommand.ADD_ENTITY) {
				int classId = inBuffer.getInt();
				Entity e = Entity.getEntityForId(classId);
				if (e == null) {
					System.out.println("Unknown entity class: " + classId);
					// An unknown class has no reader, so the rest of its payload is skipped by
					// jumping to cmdEnd.
					inBuffer.position(cmdEnd);
				} else {
					e.id = inBuffer.getInt();
					e.readFromBuffer(inBuffer);
					world.addEntity(e, true);
				}
			}
			// entity event
			if (cmdVal == NetworkCommand.ENTITY_EVENT) {
				int entityId = inBuffer.getInt();
				int eventId = inBuffer.getInt();
				world.entityEvent(entityId, eventId);
			}
			int readLength = inBuffer.position() - startPos;
			// A size mismatch is only logged; the next frame is read from wherever this frame's
			// reads stopped.
			if (readLength != headerSize + cmdLen) {
				 System.out.println("Sync Error(" + readLength + "," + (headerSize+cmdLen) + ")! Commmand: " + cmdVal);
				 System.out.println("Cmd count: " + cmdCount);
			}
			pos += headerSize + cmdLen;
		}
		// What is left is a command whose rest has not arrived yet: it stays for the next call
		int left = length - inBuffer.position();
		if (left > 0) System.out.println("Keeping " + left + " bytes");
		// With the limit at the filled end, compact moves the unparsed bytes to the front and
		// leaves position after them, ready for the reader thread to append.
		inBuffer.limit(length);
		inBuffer.compact();
		inBufferLock.set(false);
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
		// The length prefix counts encoded bytes in the platform charset, not characters.
		byte[] bytes = value.getBytes();
		commandBuffer.putInt(bytes.length);
		commandBuffer.put(bytes);
	}
	
	public void sendCommand(int cmd) {		
		if (!connected) return;
		try {					
			int headerSize = 9;
			// Payload size is whatever the write methods appended since the last send; the final
			// rewind empties it for the next command.
			int length = commandBuffer.position();
			byte [] output = new byte[headerSize + length];
			commandBuffer.rewind();
			commandBuffer.get(output, headerSize, length);
			ByteBuffer headerBuffer = ByteBuffer.allocate(headerSize);
			headerBuffer.put((byte)42);
			headerBuffer.putInt(length);
			headerBuffer.putInt(cmd);
			headerBuffer.rewind();
			headerBuffer.get(output, 0, headerSize);
			socket.getOutputStream().write(output);
			commandBuffer.rewind();
		} catch(IOException e) {
			System.out.println("ClientHandler command processing error:\n" + e.getMessage());
			connected = false;
		}
	}
}
