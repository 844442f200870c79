/*
 * Tests the game's wire protocol against plain sockets that act as the other end. A frame is the
 * byte 42, an int body length, an int command id, then the body. put writes such frames, receive
 * reads frames and skips any with another id, and poll pumps World.processNetwork until a
 * condition holds. The tests cover joining, a client applying the host's commands, broadcasts,
 * disconnects, many joins while the host runs, and frames that are split across reads or that
 * overflow a 64 KiB input buffer.
 */
package ender;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class NetworkTest {
	/** Adds one command, header and body, to b. */
	static void put(ByteBuffer b, int cmd, Object... values) {
		// start marks where the frame begins, so its length can be written once the body is done.
		int start = b.position();
		// The length goes in as a 0 placeholder. The header is 9 bytes: a 1-byte marker, a 4-byte
		// length and a 4-byte id.
		b.put((byte) 42).putInt(0).putInt(cmd);
		for (Object v : values) {
			// Integer and Float take 4 bytes and Byte takes 1. Any other value is cast to String
			// and written as its byte count followed by the bytes from getBytes.
			if (v instanceof Integer) b.putInt((Integer) v);
			else if (v instanceof Float) b.putFloat((Float) v);
			else if (v instanceof Byte) b.put((Byte) v);
			else b.putInt(((String) v).getBytes().length).put(((String) v).getBytes());
		}
		// Writes the body size into the placeholder at start + 1. For example, JOIN_GAME "Client0"
		// is a 9-byte header plus 4 + 7 body bytes, so the position moves 20 and the length is 20
		// - 9 = 11.
		b.putInt(start + 1, b.position() - start - 9);
	}

	static void send(Socket s, ByteBuffer b) throws IOException {
		// Sends only the bytes put so far, up to the position, so the buffer must be array-backed.
		s.getOutputStream().write(b.array(), 0, b.position());
	}

	/** Reads commands until one with this id comes, and returns its body. */
	static ByteBuffer receive(Socket s, int cmd) throws IOException {
		// A 5-second timeout makes a command that never arrives fail with a SocketTimeoutException
		// instead of hanging the test.
		s.setSoTimeout(5000);
		DataInputStream in = new DataInputStream(s.getInputStream());
		while (true) {
			// Every frame must start with 42, so a read that has lost its place in the stream
			// fails here.
			assertEquals(42, in.readByte());
			byte[] body = new byte[in.readInt()];
			int c = in.readInt();
			// The body is read fully even when the id is skipped, so the next read starts on a
			// header.
			in.readFully(body);
			if (c == cmd) return ByteBuffer.wrap(body);
		}
	}

	/** Runs the game loop's network part until done holds, for a second at most. */
	static void poll(World world, BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds with 5 ms sleeps, roughly one second plus the processing time.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			world.processNetwork();
			Thread.sleep(5);
		}
	}

	/** Plain sockets that join the host's World, as a client's JOIN_GAME does. */
	static Socket[] join(World host, int count) throws Exception {
		Socket[] sockets = new Socket[count];
		for (int i = 0; i < count; i++) {
			sockets[i] = new Socket("localhost", host.server.getPort());
			ByteBuffer b = ByteBuffer.allocate(64);
			put(b, NetworkCommand.JOIN_GAME, "Client" + i);
			send(sockets[i], b);
		}
		Thread.sleep(200); // lets the server's accept thread take them
		// The target count is taken before polling. For example, a host with 1 worm that lets 2
		// clients join waits for 3. If the count is not reached in time, poll simply returns and
		// the callers' asserts catch it.
		int players = host.getPlayerCount() + count;
		poll(host, () -> host.getPlayerCount() == players);
		return sockets;
	}

	@Test
	public void clientJoinsUnderItsNicknameAndAppliesTheHostsCommands() throws Exception {
		TestGame.current();
		// A bare ServerSocket on a free port plays the host. accept takes the connection that the
		// World built with this host and port opened as a client.
		try (ServerSocket host = new ServerSocket(0)) {
			World world = new World("localhost", host.getLocalPort());
			Socket s = host.accept();
			world.step(0.01f);
			assertFalse(world.shouldReset);
			// A non-ASCII name checks that JOIN_GAME's length prefix counts bytes: the name must
			// read back unchanged with no bytes left over.
			Player me = world.addClientPlayer("Bj\u00f8rn");

			ByteBuffer join = receive(s, NetworkCommand.JOIN_GAME);
			assertEquals("Bj\u00f8rn", NetworkCommand.readString(join));
			assertFalse(join.hasRemaining());

			ByteBuffer b = ByteBuffer.allocate(1024);
			put(b, NetworkCommand.ACKNOWLEDGE, 5);
			put(b, NetworkCommand.MAP_RESET);
			// Two PLAYER_LIST entries of 37 bytes each (4 + 1 + 5 * 4 + 3 * 4). The entry with id
			// 5 matches the id given by ACKNOWLEDGE, so the asserts expect it to become the
			// client's own worm, with x 540.
			put(b, NetworkCommand.PLAYER_LIST, 2,
					3, (byte) 1, 500f, 160f, 0f, 0f, 0.5f, -1, 80, 2,
					5, (byte) 1, 540f, 160f, 0f, 0f, 0f, 1, 100, 0);
			send(s, b);
			poll(world, () -> world.getPlayerCount() == 2);

			// ACKNOWLEDGE 5 gave the client's worm its id, and MAP_RESET raised shouldReset.
			assertEquals(5, me.id);
			assertTrue(world.shouldReset);
			Player other = world.getPlayer(0);
			assertEquals(3, other.id);
			assertEquals(500f, other.pos.x, 0f);
			assertEquals(80, other.health);
			assertEquals(2, other.score);
			assertSame(me, world.getPlayer(1));
			assertTrue(me.active);
			assertEquals(540f, me.pos.x, 0f);
		}
	}

	@Test
	public void hostsEventsExplodeTheClientsRocketAndClearItsCrater() throws Exception {
		TestGame.current();
		try (ServerSocket host = new ServerSocket(0)) {
			World world = new World("localhost", host.getLocalPort());
			Socket s = host.accept();
			world.addClientPlayer("Client");
			ByteBuffer b = ByteBuffer.allocate(1024);
			// The ADD_ENTITY body carries entity id 77 as its second int. ENTITY_EVENT for 77 must
			// mark it dead, and CLEAR_CIRCLE 300, 100, 30 must clear the ground around that point.
			put(b, NetworkCommand.ADD_ENTITY, 0, 77, 300f, 500f, 100f, 0f);
			put(b, NetworkCommand.ENTITY_EVENT, 77, 0);
			put(b, NetworkCommand.CLEAR_CIRCLE, 300, 100, 30);
			send(s, b);
			// The World's own list is fetched before polling, so it also shows the entity the poll
			// adds.
			List<Entity> rockets = TestGame.entities3D(world);
			poll(world, () -> world.mapAlpha(300, 100) == 0);
			assertEquals(77, rockets.get(0).id);
			assertTrue(rockets.get(0).dead);
			assertEquals(0, world.mapAlpha(300, 100));
		}
	}

	@SuppressWarnings("unchecked")
	static ClientHandler handler(World host, int i) throws Exception {
		// Reads GameServer's private clientHandlers list by reflection and takes one handler by
		// index.
		return ((List<ClientHandler>) TestGame.field(GameServer.class, "clientHandlers").get(host.server)).get(i);
	}

	@Test
	public void everyJoinedClientGetsEachBroadcastWhole() throws Exception {
		World world = TestGame.host();
		Socket[] clients = join(world, 2);
		world.step(0.01f);
		world.processNetwork();
		for (Socket s : clients) {
			ByteBuffer update = receive(s, NetworkCommand.PLAYER_LIST_UPDATE);
			assertEquals(3, update.getInt());
			// After the count of 3, the body holds 111 bytes: 37 for each player, the same size as
			// a PLAYER_LIST entry.
			assertEquals(3 * 37, update.remaining());
		}

		// A client's handler counts a string's length in bytes too
		ClientHandler handler = handler(world, 0);
		// The handler gathers the string into a body, and sendCommand(99) frames it with id 99,
		// which receive looks for.
		handler.writeString("Bj\u00f8rn");
		handler.sendCommand(99);
		assertEquals("Bj\u00f8rn", NetworkCommand.readString(receive(clients[0], 99)));
	}

	@Test
	public void clientThatDisconnectsIsRemovedFromThePlayers() throws Exception {
		World world = TestGame.host();
		Socket[] clients = join(world, 2);
		world.step(0.01f);
		assertEquals(3, world.getPlayerCount());
		// The fully closed socket and the half-closed one below must both lead the server to drop
		// the client.
		clients[0].close();
		// The other one only ends its stream, so the server's writes to it still go through
		clients[1].shutdownOutput();
		poll(world, () -> world.getPlayerCount() == 1);
		assertEquals(1, world.getPlayerCount());
		// Only the host's own worm is left, still at index 0.
		assertSame(world.getClientPlayer(), world.getPlayer(0));
	}

	@Test
	public void clientsThatConnectWhileTheHostRunsAreAllTaken() throws Exception {
		World world = TestGame.host();
		// A background thread opens 10 sockets 5 ms apart while this thread runs processNetwork.
		// Exceptions are swallowed, so a failed connect shows up only as a missing player.
		Thread connect = new Thread(() -> {
			try {
				for (int i = 0; i < 10; i++) {
					ByteBuffer b = ByteBuffer.allocate(64);
					put(b, NetworkCommand.JOIN_GAME, "Client" + i);
					send(new Socket("localhost", world.server.getPort()), b);
					Thread.sleep(5);
				}
			} catch (Exception e) {}
		});
		connect.start();
		// New worms wait inactive, so nothing is sent to them while the loop runs flat out
		for (long end = System.nanoTime() + 5000000000L; world.getPlayerCount() < 11 && System.nanoTime() < end;)
			world.processNetwork();
		// The host plus 10 clients.
		assertEquals(11, world.getPlayerCount());
	}

	@Test
	public void serverKeepsCommandsSplitAcrossReadsOrPastItsBufferAndSkipsUnknownOnes() throws Exception {
		World world = TestGame.host();
		Socket s = new Socket("localhost", world.server.getPort());
		ByteBuffer b = ByteBuffer.allocate(64);
		// An unknown command 99 with two ints goes ahead of JOIN_GAME. The first write holds back
		// the last 3 bytes of the name Late, so processNetwork sees an unfinished frame and must
		// keep it until the rest arrives.
		put(b, 99, 1, 2);
		put(b, NetworkCommand.JOIN_GAME, "Late");
		s.getOutputStream().write(b.array(), 0, b.position() - 3);
		Thread.sleep(200);
		world.processNetwork();
		s.getOutputStream().write(b.array(), b.position() - 3, 3);
		poll(world, () -> world.getPlayerCount() == 2);
		assertEquals("Late", world.getPlayer(1).getName());

		// More than the handler's 64 KiB input buffer arrives before the game loop reads it
		b = ByteBuffer.allocate(70000);
		// Each PLAYER_UPDATE frame is 9 + 5 * 4 + 4 = 33 bytes. The loop writes 2121 frames, 69993
		// bytes, and stops with 7 bytes left. The last frame is then overwritten with x 3, so only
		// the final frame in the stream carries x 3.
		while (b.remaining() > 33)
			put(b, NetworkCommand.PLAYER_UPDATE, 1f, 2f, 0f, 0f, 0f, 1);
		b.position(b.position() - 33);
		put(b, NetworkCommand.PLAYER_UPDATE, 3f, 2f, 0f, 0f, 0f, 1);
		send(s, b);
		Thread.sleep(200);
		// The handler's thread must survive receiving more than its buffer holds.
		assertTrue(handler(world, 0).isAlive());
		poll(world, () -> world.getPlayer(1).pos.x == 3f);
		assertEquals(3f, world.getPlayer(1).pos.x, 0f);
	}

	@Test
	public void clientKeepsCommandsSplitAcrossReadsOrPastItsBufferAndSeesTheHostLeave() throws Exception {
		TestGame.current();
		try (ServerSocket host = new ServerSocket(0)) {
			World world = new World("localhost", host.getLocalPort());
			Socket s = host.accept();
			world.addClientPlayer("Client");
			receive(s, NetworkCommand.JOIN_GAME);
			ByteBuffer b = ByteBuffer.allocate(70000);
			put(b, NetworkCommand.ACKNOWLEDGE, 5);
			// The ACKNOWLEDGE frame is 13 bytes. Only the first 6 are sent, which breaks it off
			// inside the command id.
			s.getOutputStream().write(b.array(), 0, 6);
			Thread.sleep(100);
			world.processNetwork();
			s.getOutputStream().write(b.array(), 6, b.position() - 6);
			poll(world, () -> world.getClientPlayer().id == 5);
			assertEquals(5, world.getClientPlayer().id);

			// More than the client's 64 KiB input buffer arrives before the game loop reads it
			b.clear();
			// Each CLEAR_CIRCLE frame is 9 + 3 * 4 = 21 bytes. The loop writes 3333 frames, 69993
			// bytes, and the last frame is then replaced by one at x 300, which poll waits for.
			while (b.remaining() > 21)
				put(b, NetworkCommand.CLEAR_CIRCLE, 100, 100, 1);
			b.position(b.position() - 21);
			put(b, NetworkCommand.CLEAR_CIRCLE, 300, 100, 1);
			send(s, b);
			Thread.sleep(200);
			assertTrue(world.client.isAlive());
			poll(world, () -> world.mapAlpha(300, 100) == 0);
			assertEquals(0, world.mapAlpha(300, 100));

			// A waiting player sends nothing, so only the end of the stream tells it the host left
			s.close();
			// Waits up to 100 rounds of 10 ms for the client to notice the closed stream.
			for (int i = 0; i < 100 && world.client.isConnected(); i++)
				Thread.sleep(10);
			assertFalse(world.client.isConnected());
		}
	}
}
