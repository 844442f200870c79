/*
 * Spawns a falling droplet, using one of two sprites picked at random and darkened by a random
 * amount, which gravity pulls until it hits the map or has lived five seconds. Each step adds
 * world gravity to its speed and then moves it through collisionDetect. On a hit, collisionDetect
 * stamps a coloured circle into the world map and ends the effect.
 */
package ender;

import org.lwjgl.util.vector.Vector2f;

public class Blood extends Effect {
	private Sprite sprite;
	private float time;
	private float angularSpeed = 1.0f;
	public Vector2f speed;
	
	public Blood() {
		super();
		if (Math.random() < 0.5)
			sprite = new Sprite("blood1.png");
		else
			sprite = new Sprite("blood2.png");
		// Shade between 0.5 and 1.0, used for all three channels so only brightness varies.
		float color = 1.0f - 0.5f*(float)Math.random();
		sprite.offsetX = -4;
		sprite.offsetY = -4;
		sprite.red   = color;
		sprite.green = color;
		sprite.blue  = color;
		speed = new Vector2f(0.0f, 0.0f);
	}

	@Override
	public void draw() {
		// Spin grows with age at half a turn per second, until a hit sets angularSpeed to zero.
		sprite.angle = time * 180f * angularSpeed;
		sprite.draw((int)pos.x, (int)pos.y);
	}
	
	@Override
	public void step(float delta) {
		time += delta;
		if (time > 5.0) {
			dead = true;
		}
		// move
		Vector2f scaledG = new Vector2f(world.g);
		scaledG.scale(delta);
		Vector2f.add(speed, scaledG, speed);
		collisionDetect(delta);
	}
	
	public boolean collisionDetect(float delta) {
		boolean col=false;
		byte alpha = 0;
		if (speed.x == 0 && speed.y == 0) return false;
		Vector2f scaledSpeed = new Vector2f(speed);
    	scaledSpeed.scale(delta);
		Vector2f target = Vector2f.add(pos, scaledSpeed, null);
		
		if ((int)target.x < 0 || (int)target.x >= world.width || (int)target.y < 0) {
			col = true;
		} else if ((int)target.y < world.height) {
			alpha = world.mapAlpha((int)target.x, (int)target.y);
			if (alpha != 0) col=true;
		}
		
		if (col) {
			// ok, we know we collided, so let's find a free position
			// by stepping along the movement one pixel at a time.
			float dist = scaledSpeed.length();
			// Example: a scaledSpeed of (3,4) has length 5, so points at fractions 0, 0.2, 0.4,
			// 0.6 and 0.8 of the move are tested, and target ends at the last free one.
			dist = (float)Math.ceil(dist);
			for(float l=0.0f; l<dist; l += 1.0f) {
				float f = l/dist;
				float newX = pos.x + scaledSpeed.x*f;
				float newY = pos.y + scaledSpeed.y*f;
				if (((int)newX<0) || ((int)newX>=world.width) ||
					((int)newY<0) || ((int)newY>=world.height)) break;
				alpha = world.mapAlpha((int)newX, (int)newY);
				if (alpha != 0) break;				
				target.x = newX;
				target.y = newY;
			}
		}
		
		pos.set(target);
		if (col) {			
			speed.set(0,0);
			angularSpeed = 0.0f;
			byte [] c = {(byte) 0xff, (byte) 0x00, (byte) 0x00};
			int r = 2;
			if (Math.random() > 0.5) r = 4; 
			if (Math.random() > 0.5) c[0] = (byte) 0x9c;
			world.colorCircle((int)pos.x, (int)pos.y, r, c);
			dead = true;
		}
		return col;
	}
}
