/*
 * Draws a spinning explosion sprite that grows and fades over 0.3 seconds.
 */
package ender;

public class Explosion extends Effect {
	private Sprite sprite;
	private float time;
	
	public Explosion() {
		sprite = new Sprite("explosion1.png");
		sprite.offsetX = -64;
		sprite.offsetY = -64;
		sprite.angle = (float)(Math.random() * 360);
	}
	
	@Override
	public void draw() {
		// Scale is 2 - e^(-8t), running from 1.0 at t=0 to about 1.91 at t=0.3.
		float scale = -(float)Math.exp(-time * 8.0f) + 2.0f;
		sprite.scale = scale;
		// fade out during the last tenth of a second
		if (time > 0.2f) {
			// Linear fade: 1 at 0.2 s, 0.5 at 0.25 s, 0 at 0.3 s.
			sprite.alpha = (0.3f - time)/0.1f;
		}
		sprite.draw((int)pos.x, (int)pos.y);
	}
	
	@Override
	public void step(float timeDelta) {
		time += timeDelta;
		// destroy explosion after 0.3 seconds
		if (time > 0.3) {
			dead = true;			
		}
		sprite.angle += timeDelta * 90;
	}	
}
