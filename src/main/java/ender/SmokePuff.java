/*
 * A smoke cloud effect that lives for two time units, drifting by its speed while growing from
 * scaleFrom to scaleTo, spinning and fading out.
 */
package ender;

import org.lwjgl.util.vector.Vector2f;

public class SmokePuff extends Effect
{
	private Sprite sprite;
	private float time;
	
	public Vector2f speed;
	public float scaleFrom = 0.1f;
	public float scaleTo = 0.6f;
	public float color = 1;
	
	public SmokePuff()
	{
		if (Math.random() > 0.5)
			sprite = new Sprite("cloud1.png");
		else
			sprite = new Sprite("cloud2.png");
			
		// A random grey between 0.5 and 1 tints all three colour channels equally.
		color = 1.0f - (float)Math.random() * 0.5f;
		sprite.offsetX = -64;
		sprite.offsetY = -64;
		
		sprite.red = color;
		sprite.green = color;
		sprite.blue = color;
		
		speed = new Vector2f(0, 0);
	}
	
	public SmokePuff(float x, float y)
	{
		this();
		
		pos.x = x;
		pos.y = y;
	}
	
	public void draw()
	{
		// With the default scales at time 1, scale is 0.1 + 0.5*0.5 = 0.35, angle is 180° and
		// alpha is 0.5. Alpha reaches 0 at time 2, when step marks the puff dead.
		float scale = scaleFrom + (scaleTo - scaleFrom) * time / 2.0f; 
		sprite.scale = scale;
		sprite.angle = time * 180;
		sprite.alpha = (2 - time) / 2.0f;
		sprite.draw((int)pos.x, (int)pos.y);
	}
	
	public void step(float delta)
	{
		time += delta;
		if (time > 2)
			dead = true;

		if ((speed.x == 0) && (speed.y == 0))
			return;
		
		Vector2f scaledSpeed = new Vector2f(speed);
		scaledSpeed.scale(delta);
		
		Vector2f.add(pos, scaledSpeed, pos);
	}
}
