/*
 * Simulates a rocket: each step spins it, leaves a smoke puff roughly every 0.05 time units, adds
 * gravity and moves it. It explodes on contact with terrain, on leaving the x range or on going
 * below y 0. explode marks it dead and sends event 0. When the world is not a client, explode also
 * carves a 70-radius hole and applies splash damage credited to the owner. Smoke and explosion
 * effects are spawned on every side. Copies elsewhere receive position and speed through the
 * buffer methods and explode through event.
 */
package ender;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector2f;

public class Rocket extends Entity
{
	private float angle = 0.0f;
	public Vector2f speed;
	
	private float puffLoad = 0.0f;
	
	public Player owner = null;
	
	public Rocket()
	{
		speed = new Vector2f(0, 0);
	}
	
	public void draw()
	{
		GL11.glColorMaterial(GL11.GL_FRONT, GL11.GL_EMISSION);
		GL11.glEnable(GL11.GL_COLOR_MATERIAL);
		
		GL11.glPushMatrix();
		
		GL11.glTranslatef(pos.x, pos.y, 0);
		
		// atan covers only ±90°, so 180° is added when moving right to pick the other half; 57.32
		// converts radians to degrees.
		float dir = (float)Math.atan((double)speed.y / speed.x) * 57.32f;
		if (speed.x > 0)
			dir += 180.0f;
		
		GL11.glRotatef(dir, 0, 0, 1);
		GL11.glRotatef(90, 0, 1, 0);
		// Rolls the model about its flight axis by angle*10, where step raises angle by 100 per
		// time unit.
		GL11.glRotatef(angle * 10.0f, 0, 0, 1);
		
		Model.renderRocket();
		
		GL11.glPopMatrix();
	}
	
	public void step(float delta)
	{
		angle += delta * 100;
		
		puffLoad += delta;
		if (puffLoad > 0.05)
		{
			SmokePuff s = new SmokePuff(pos.x, pos.y);
			world.addEffect(s);
			puffLoad = 0;
		}
		
		Vector2f scaledG = new Vector2f(world.g);
		scaledG.scale(delta);
		
		Vector2f.add(speed, scaledG, speed);

		collisionDetect(delta);
	}
	
	public boolean is3D()
	{
		return true;
	}
	
	public boolean collisionDetect(float delta)
	{
		boolean col = false;
		byte alpha = 0;
		
		if ((speed.x == 0) && (speed.y == 0))
			return false;
		
		Vector2f scaledSpeed = new Vector2f(speed);
		scaledSpeed.scale(delta);
			
		Vector2f target = Vector2f.add(pos, scaledSpeed, null);
		
		if (((int)target.x < 0) || ((int)target.x >= world.width) ||
				((int)target.y < 0))
		{
			col = true;
		}
		else
		{
			// At y of world.height or more there is no terrain test and no collision, so the
			// rocket keeps flying there.
			if (((int)target.y < world.height))
			{
				alpha = world.mapAlpha((int)target.x, (int)target.y);
				if (alpha != 0)
				{
					col = true;
				}
			}
		}

		if (col)
		{
			// On a hit, the march backs the rocket to the last free sample before impact, which is
			// where the blast is centred.
			float dist = scaledSpeed.length();
			dist = (float)Math.ceil(dist);
			
			for (float l=0;l<dist;l+=1.0f)
			{
				float f = l / dist;
				float newX = pos.x + scaledSpeed.x*f;
				float newY = pos.y + scaledSpeed.y*f;
				
				if (((int)newX < 0) || ((int)newX >= world.width) ||
						((int)newY < 0) || ((int)newY >= world.height))
				{
					break;
				}
				
				alpha = world.mapAlpha((int)newX, (int)newY);
				if (alpha != 0)
					break;

				target.set(newX, newY);
			}
			speed.set(0, 0);
		}
		
		pos.set(target);

		if (col)
			explode();
		
		return col;
	}
	
	public void explode()
	{
		dead = true;

		// event answers any id by calling explode, so other sides replay the blast.
		world.sendEntityEvent(id, 0);
		
		// Only the non-client side changes terrain and health; a client only spawns the visual
		// effects.
		if (!world.isClient())
		{
			world.clearCircle((int)pos.x, (int)pos.y, 70);

			world.splashDamage((int)pos.x, (int)pos.y, 70.0, 50.0, owner);
		}
		
		SmokePuff s = new SmokePuff();
		s.pos.set(pos.x-10, pos.y+10);
		s.scaleFrom = 0.3f;
		s.speed.y = 20;
		s.speed.x = 10;
		world.addEffect(s);
		
		s = new SmokePuff();
		s.pos.set(pos.x+10, pos.y-10);
		s.scaleFrom = 0.3f;
		s.speed.y = 20;
		s.speed.x = 10;
		world.addEffect(s);
		
		s = new SmokePuff();
		s.pos.set(pos.x-10, pos.y-10);
		s.scaleFrom = 0.3f;
		s.speed.y = 20;
		s.speed.x = 10;
		world.addEffect(s);
		
		Explosion e = new Explosion();
		e.pos.set(pos);
		world.addEffect(e);
	}
	
	// Networking
	
	public void readFromBuffer(ByteBuffer b)
	{
		// Reads position then speed, the same order writeToBuffer writes them.
		pos.x = b.getFloat();
		pos.y = b.getFloat();

		speed.x = b.getFloat();
		speed.y = b.getFloat();
	}
	
	public void writeToBuffer(ByteBuffer b)
	{
		b.putFloat(pos.x);
		b.putFloat(pos.y);

		b.putFloat(speed.x);
		b.putFloat(speed.y);
	}
	
	public void event(int eventId)
	{
		explode();
	}
}
