/*
 * Base for weapons: each subclass supplies the projectile, while this class enforces a cooldown
 * between shots and adds each projectile to the current world. On a client, fire also sends the
 * owner id, muzzle position and angle to the server. forceFire spawns a projectile from given
 * coordinates with no cooldown check and no send. fire does nothing until an owner is set, and
 * step must run each frame to advance the cooldown.
 */
package ender;

import org.lwjgl.util.vector.Vector2f;

public abstract class Weapon
{
	protected float rateOfFire = 1.0f;
	protected float reloadTime = 1.0f;
	protected int ammo = 10;
	protected int ammoSize = 10;
	
	protected float lastFire = 0.0f;
	
	protected Sprite sprite = null;
	protected Sprite aim = null;
	
	protected Player owner = null;
	
	public Vector2f pos = new Vector2f();
	public float angle;
	
	public Weapon()
	{
		aim = new Sprite("aim.png");
	}
	
	protected abstract Entity getProjectile();
	
	public void setOwner(Player p)
	{
		owner = p;
	}
	
	public void fire()
	{
		if (owner == null)
			return;
		
		// lastFire counts time since the last shot; with rateOfFire 1.0, a shot needs more than
		// one time unit to have passed. Ammo and reload values are not consulted.
		if (lastFire > rateOfFire)
		{
			Entity e = getProjectile();
			World.currentWorld().addEntity(e);
			
			if (World.currentWorld().isClient())
			{
				GameClient c = World.currentWorld().client;
				c.writeInt(owner.id);
				c.writeFloat(pos.x);
				c.writeFloat(pos.y);
				c.writeFloat(angle);
				c.sendCommand(NetworkCommand.WEAPON_FIRE);
			}
			
			lastFire = 0.0f;
		}
	}
	
	public void forceFire(float x, float y, float a)
	{
		pos.x = x;
		pos.y = y;
		angle = a;
		
		Entity e = getProjectile();
		World.currentWorld().addEntity(e);
		
		lastFire = 0.0f;
	}
	
	public void step(float delta)
	{
		lastFire += delta;
	}

	public void draw()
	{
		// Only the local player's weapon draws the aim marker, 40 units along the aim.
		if (owner == Game.current().myPlayer)
		{
			float aimx = pos.x + (float)Math.cos(angle) * 40.0f; 
			float aimy = pos.y + (float)Math.sin(angle) * 40.0f; 
			
			aim.draw((int)aimx, (int)aimy);
		}
		
		sprite.angle = angle * 57.3f;
		sprite.offsetY = -4;
		
		// Past 1.57 radians the gun points left, so it is flipped vertically to stay upright; both
		// branches draw at the same point.
		if (angle > 1.57)
		{
			sprite.flipY = true;
			sprite.draw((int)pos.x, (int)pos.y + 4);
		}
		else
		{
			sprite.flipY = false;
			sprite.draw((int)pos.x, (int)pos.y + 4);
		}
	}
}
