package ender;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Represents a socket server
 *
 */
public class GameServer extends Thread {
	private int port;
	ServerSocket server;
	
	
	private AbstractList<Socket> sockets;
	private AbstractList<ClientHandler> clientHandlers;
	private World world;
	
	ByteBuffer outCommandBuffer = ByteBuffer.allocate(1024*64);
	
	/**
	 * Creates a server on the default port
	 * @throws IOException
	 */
	public GameServer() throws IOException {
		this(42042);
	}
	
	/**
	 * Create a server
	 * @param thePort A port to run on
	 * @throws IOException
	 */
	public GameServer(int thePort) throws IOException {
		super();
		world = World.currentWorld();
		sockets = new ArrayList<Socket>();
		clientHandlers = new ArrayList<ClientHandler>();
		this.port = thePort;
		server = new ServerSocket(thePort);	
	}
	
	public int getPort() {
		return port;
	}
	
	@Override
	public void run() {
		while (true) {
			try {
				Socket socket = server.accept();
				// The game loop goes through the lists in processCommands and broadcastCommand
				synchronized (this) {
					sockets.add(socket);
					clientHandlers.add(new ClientHandler(this, socket));		
				}
				
				System.out.println("Client connected: " + socket.getInetAddress().toString());
			} catch (IOException e) {
				break;
			}
		}
	}
	
	private String readString(ByteBuffer command) {
		int strLen = command.getInt();
		if (strLen < 0 || strLen > command.remaining())
			throw new BufferUnderflowException();
		byte[] strBytes = new byte[strLen];
		command.get(strBytes);
		return new String(strBytes);
	}
	
	public synchronized void processCommands() {
		// Read all commands
		ListIterator<ClientHandler> iter = clientHandlers.listIterator();
		while (iter.hasNext()) {
			ClientHandler client = iter.next();
			if (client.acknowledged && !client.isConnected()) {
				// Socket is dead
				world.removePlayer(client.player);
				sockets.remove(client.socket);
				try {client.socket.close();} catch (IOException e) {}
				iter.remove();
				continue;
			}
			
			// Header: 9 bytes total
			// 0:  1 byte magic value (42)
			// 1:  4 byte command length
			// 5:  4 byte command id
		
			final int HEADER_SIZE = 9;
			ByteBuffer inBuffer = client.getInBuffer();
			int length = inBuffer.position(); // The whole length of the buffer
			inBuffer.rewind();
			int pos = 0;
			while (pos < length) {
				if (length - pos < HEADER_SIZE)
					break;
				byte check = inBuffer.get();
				if (check != 42) {
					System.out.println("Sync Error (" + inBuffer.position() + "," + length + ")!");
					inBuffer.position(length);
					break;
				}
				int cmdLen = inBuffer.getInt();
				if (cmdLen < 0 || cmdLen > length - pos - HEADER_SIZE) {
					inBuffer.position(cmdLen < 0 ? length : pos);
					break;
				}
				int cmdVal = inBuffer.getInt();
				if (cmdVal == NetworkCommand.JOIN_GAME) {
					String name = readString(inBuffer);
					System.out.println("Player joined: " + name);
					Player p = world.newPlayer(name);
					p.socket = client.socket;
					client.player = p;
					if (world.getPlayerCount() < 3)
						world.shouldReset = true;
					
					client.writeInt(p.id);
					client.sendCommand(NetworkCommand.ACKNOWLEDGE);
					client.acknowledged = true;
				}
				
				if (cmdVal == NetworkCommand.PLAYER_UPDATE) {
					Player p = client.player;
					p.readFromClient(inBuffer);
				}
				
				if (cmdVal == NetworkCommand.WEAPON_FIRE) {
					int id = inBuffer.getInt();
					float x = inBuffer.getFloat();
					float y = inBuffer.getFloat();
					float angle = inBuffer.getFloat();
					
					Weapon w = null; 
					for (int i = 0; i < world.getPlayerCount(); i++) {
						if (world.getPlayer(i).id == id) {
							w = world.getPlayer(i).weapon;
							break;
						}
					}
					if (w == null) {
						System.out.println("Could not find weapon for player " + id);
					} else {
						w.forceFire(x, y, angle);
					}
				}
				
				pos += HEADER_SIZE + cmdLen;
				// The next command starts here, whether this one was read or not
				inBuffer.position(pos);
			}
			// What is left is a command whose rest has not arrived yet: it stays for the next call
			int left = length - inBuffer.position();
			if (left > 0) {
				System.out.println("Keeping " + left + " bytes");
			}
			inBuffer.limit(length);
			inBuffer.compact();
			client.unlockInBuffer();
		}
	}
	
	public void writeInt(int i) {
		outCommandBuffer.putInt(i);
	}
	public void writeFloat(float f) {
		outCommandBuffer.putFloat(f);
	}
	public void writeByte(byte b) {
		outCommandBuffer.put(b);
	}
	public void writeBytes(byte[] b) {
		outCommandBuffer.put(b);
	}
	public void writeString(String str) {
		byte[] strBytes = str.getBytes();
		outCommandBuffer.putInt(strBytes.length);
		outCommandBuffer.put(strBytes);
	}
	
	public ByteBuffer getWriteBuffer() { return outCommandBuffer; }
	
	public void broadcastEntityEvent(int entityId, int eventId) {
		writeInt(entityId);
		writeInt(eventId);
		broadcastCommand(NetworkCommand.ENTITY_EVENT);
	}
	
	// Broadcasts the write buffer to all clients
	public synchronized void broadcastCommand(int cmd) {
		for (ClientHandler c : clientHandlers) {
			if (!c.acknowledged)
				continue;
			if (c.player.active)
				// Send the command
				c.sendCommand(cmd, outCommandBuffer.duplicate());
		}
		
		outCommandBuffer.rewind();
	}
}
