/*
 * Checks World's map and entity handling on a host world. It covers the loaded map size, where the
 * first step places worms, rockets exploding on the ground or at the map's side into a ringed
 * crater that clients are also told about, removal of dead 2D entities, and the terrain calls
 * mapPixel, mapAlpha, clearRect, collapse and clearRandom. mapAlpha returns a signed byte, so a
 * fully opaque pixel reads -1 and a free one reads 0.
 */
package ender;

import static org.junit.Assert.*;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;

public class WorldTest {
	/**
	 * The bytes that mapPixel must return for untouched ground, compared whole.
	 */
	static final byte[] GROUND = {0x7a, 0x52, 0x30, (byte) 255};
	@Test
	public void hostLoadsTheMapAndTheFirstStepLinesUpTheWorms() throws Exception {
		World world = TestGame.host();
		Player host = world.getClientPlayer();
		assertEquals(2048, world.width);
		assertEquals(600, world.height);
		assertSame(host, world.getPlayer(0));
		assertTrue(host.active);
		assertEquals(100, host.health);
		assertEquals(400f, host.pos.x, 0f);
		assertEquals(400f, host.pos.y, 0f);

		world.newPlayer("Guest");
		world.reset();
		TestGame.step(world, 1);
		// After a reset, the second worm starts 40 px right of the host's x 400.
		assertEquals(440f, world.getPlayer(1).pos.x, 0f);
		assertEquals(400f, world.getPlayer(1).pos.y, 0f);
		// 120 frames, two seconds, give both worms time to fall from y 400 to the ground.
		TestGame.step(world, 120);
		// Both worms fell onto the ground: a free pixel over an opaque one
		for (int i = 0; i < 2; i++) {
			Player p = world.getPlayer(i);
			assertEquals(0, world.mapAlpha((int) p.pos.x, (int) p.pos.y));
			assertNotEquals(0, world.mapAlpha((int) p.pos.x, (int) p.pos.y - 1));
		}
	}

	@Test
	public void rocketThatHitsGroundOrLeavesTheMapExplodesIntoARingedCrater() throws Exception {
		World world = TestGame.host();
		Socket client = NetworkTest.join(world, 1)[0];
		world.step(0.01f);
		Rocket down = new Rocket();
		down.pos.set(1000, 160);
		down.speed.set(0, -600);
		world.addEntity(down);
		Rocket side = new Rocket();
		side.pos.set(5, 300);
		side.speed.set(-600, 0);
		world.addEntity(side);
		Rocket up = new Rocket();
		up.pos.set(500, 595);
		up.speed.set(0, 600);
		world.addEntity(up);
		// In 3 frames the downward rocket goes from y 160 into the ground, whose top row is 149,
		// and the side rocket crosses x 0. The upward one passes y 600 yet stays alive, so leaving
		// through the top does not explode a rocket.
		TestGame.step(world, 3);
		assertTrue(down.dead);
		assertTrue(side.dead);
		assertFalse(up.dead);

		assertEquals(down.id, NetworkTest.receive(client, NetworkCommand.ENTITY_EVENT).getInt());
		ByteBuffer crater = NetworkTest.receive(client, NetworkCommand.CLEAR_CIRCLE);
		int x = crater.getInt();
		int y = crater.getInt();
		assertEquals(1000, x);
		// Radius 70: the point 69 rows below the centre is cleared, 72 rows below is the ring, and
		// 77 rows below is untouched ground.
		assertEquals(70, crater.getInt());
		assertEquals(0, world.mapAlpha(x, y - 69));
		assertArrayEquals(new byte[] {109, (byte) 255, 127, (byte) 255}, world.mapPixel(x, y - 72));
		assertArrayEquals(GROUND, world.mapPixel(x, y - 77));

		// A dead 2D entity leaves the world as a 3D one does
		Rocket flat = new Rocket() {
			// Overriding is3D puts this rocket in the 2D entity list, so the removal of dead 2D
			// entities is tested too.
			public boolean is3D() {return false;}
		};
		world.addEntity(flat);
		flat.dead = true;
		TestGame.step(world, 1);
		assertFalse(((List<?>) TestGame.field(World.class, "entities").get(world)).contains(flat));
	}

	@Test
	public void terrainCallsClearAndCollapseTheGroundAsTheirCodeSays() throws Exception {
		World world = TestGame.host();
		// mapPixel counts y from the bottom and throws outside the map
		assertArrayEquals(GROUND, world.mapPixel(0, 0));
		assertEquals(0, world.mapPixel(0, 599)[3]);
		try {
			world.mapPixel(0, 600);
			fail();
		} catch (IndexOutOfBoundsException e) {}

		// The rectangle covers x -5 to 4 and y 100 to 109, and the part left of the map is
		// ignored. Column 5 and row 110 stay opaque.
		world.clearRect(-5, 100, 10, 10);
		assertEquals(0, world.mapAlpha(4, 109));
		assertEquals(-1, world.mapAlpha(5, 109));
		assertEquals(-1, world.mapAlpha(4, 110));

		// Ground over a 10-row hole falls 3 rows a call until it rests on the ground below
		world.clearRect(100, 50, 1, 10);
		// Rows 50 to 59 of column 100 are free. One call moves the ground above down 3 rows, from
		// rows 60 to 149 to rows 57 to 146, leaving 147 to 149 free.
		world.collapse();
		assertEquals(0, world.mapAlpha(100, 56));
		assertEquals(-1, world.mapAlpha(100, 57));
		assertEquals(-1, world.mapAlpha(100, 146));
		assertEquals(0, world.mapAlpha(100, 147));
		for (int i = 0; i < 5; i++)
			world.collapse();
		// After 6 calls, up to 18 rows, the 10-row gap is closed: the column is opaque from 0 to
		// 139 and free from 140 to 149.
		for (int y = 0; y < 150; y++)
			assertEquals(y < 140 ? -1 : 0, world.mapAlpha(100, y));

		world.clearRandom(300000);
		int half = 0, cleared = 0;
		for (int x = 0; x < world.width; x++) {
			for (int y = 0; y < world.height; y++) {
				byte alpha = world.mapAlpha(x, y);
				// clearRandom may turn ground pixels free or half alpha (127), but it never fills
				// a free pixel or touches rows 150 and up.
				if (y >= 150 || alpha == 0) assertEquals(0, alpha);
				if (y < 100 && alpha == 0) cleared++;
				if (alpha == 127) half++;
				else if (alpha != 0) assertEquals(-1, alpha);
			}
		}
		assertTrue(half > 0);
		assertTrue(cleared > 0);
	}
}
