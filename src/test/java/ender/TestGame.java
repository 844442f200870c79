package ender;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

/** Makes one Display and a current Game for the tests, as Game.run does. */
class TestGame {
	private static Game game;

	static Game current() throws Exception {
		if (game == null) {
			Display.setDisplayMode(new DisplayMode(800, 600));
			Display.create();
			game = new Game();
			field(Game.class, "currentGame").set(null, game);
			field(Game.class, "textureLoader").set(game, new TextureLoader());
		}
		return game;
	}

	/** A server World on a free port of its own, with the host's worm, stepped once to reset the round. */
	static World host() throws Exception {
		current();
		World world = new World(freePort());
		game.myPlayer = world.addClientPlayer("Host");
		world.step(0.01f);
		return world;
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void step(World world, int frames) {
		for (int i = 0; i < frames; i++)
			world.step(1 / 60f);
	}

	@SuppressWarnings("unchecked")
	static List<Entity> entities3D(World world) throws Exception {
		return (List<Entity>) field(World.class, "entities3D").get(world);
	}

	static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
