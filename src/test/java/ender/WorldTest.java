package ender;

import static org.junit.Assert.*;

import org.junit.Test;

public class WorldTest {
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
		assertEquals(440f, world.getPlayer(1).pos.x, 0f);
		assertEquals(400f, world.getPlayer(1).pos.y, 0f);
		TestGame.step(world, 120);
		// Both worms fell onto the ground: a free pixel over an opaque one
		for (int i = 0; i < 2; i++) {
			Player p = world.getPlayer(i);
			assertEquals(0, world.mapAlpha((int) p.pos.x, (int) p.pos.y));
			assertNotEquals(0, world.mapAlpha((int) p.pos.x, (int) p.pos.y - 1));
		}
	}
}
