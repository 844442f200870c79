/*
 * Base for networked world objects that step, draw and serialise their state; each instance takes
 * a fresh id from a shared counter.
 */
package ender;

import java.nio.ByteBuffer;

import org.lwjgl.util.vector.Vector2f;

public abstract class Entity {
	public Vector2f pos;
	protected World world;
	public boolean dead=false;
	private static int currentId = 0;
	public int id;
	
	public Entity() {
		id = currentId++;
		world = World.currentWorld();
		pos = new Vector2f(0.0f,0.0f);
	}
	
	/**
	 * Maps a class code, not an instance id, to a new object; only code 0 is known.
	 */
	public static Entity getEntityForId(int id) {
		switch (id) {
		case 0:
			return new Rocket();
		default:
			return null;
		}
	}
	
	public static int getIdForEntity(Entity e) {
		if (e instanceof Rocket) return 0;
		else return -1;
	}
	
	public abstract void step(float timeDelta);
	public abstract void draw();
	public abstract void readFromBuffer(ByteBuffer buffer);
	public abstract void writeToBuffer(ByteBuffer buffer);
	public abstract boolean is3D();
	public abstract void event(int eventId);
}
