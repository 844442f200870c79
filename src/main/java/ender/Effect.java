/*
 * Base for short-lived visuals tied to the current world; setting dead signals the effect has
 * ended.
 */
package ender;

import org.lwjgl.util.vector.Vector2f;

public abstract class Effect {
	public Vector2f pos;
	protected World world;
	public boolean dead=false;
	
	public Effect() {
		world = World.currentWorld();
		pos = new Vector2f(0.0f,0.0f);
	}
	
	public abstract void step(float timeDelta);
	public abstract void draw();
}
